/*
 * Serves typed key-value lookups from a string-based multi-tenant cache, falling back to
 * caller-supplied fetch functions on a miss and writing fetched results back. Keys and values pass
 * through the converters in both directions, and every conversion to a string must give a
 * non-blank result or an IllegalArgumentException is thrown. Single and batch reads return
 * CacheRecords whose foundInCache flag tells a cache hit from a fetch. All cache traffic goes
 * through one MTCache with cacheName as the local cache name, while lazy writes and puts without
 * an explicit expiry take their expiry from a supplier read on each write.
 */
package org.jalrenor.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;
import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.CacheRecord;
import org.jalrenor.common.cache.models.FetchFunctions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * This lazy-fetch multi-tenant cache implementation provides a key value storage for queries that are performed
 * per tenant and per type.
 *
 */
public class LazyMTCacheImpl<K,V> implements LazyMTCache<K, V> {
    private static final Logger log = LoggerFactory.getLogger(LazyMTCacheImpl.class);

    /**
     * The single-key fetch backs getValue and the many-key fetch backs getValues; each is called
     * only after a cache miss.
     */
    private final FetchFunctions<K, V> fetchFunctions;
    private final CacheConverters<K, V> cacheConverters;
    private final String cacheName;
    /**
     * Every read and write goes through this store, and each call passes cacheName as the local
     * cache name.
     */
    private final MTCache mtCache;
    /**
     * Read on every lazy write and on every put without an explicit expiry, so its value may
     * change between calls.
     */
    private Supplier<Long> expirySupplier;

    /**
     * Constructs a new cache with the given cacheName and lazy loading functions.
     */
    public LazyMTCacheImpl(@NonNull String connectionString,
                           @NonNull String parameters,
                           @NonNull FetchFunctions<K, V> fetchFunctions,
                           @NonNull CacheConverters<K, V> cacheConverters,
                           @NonNull Supplier<@NonNull Optional<String>> tenantIdSupplier,
                           @NonNull String serviceName,
                           @NonNull String cacheName) {
        // Builds its own MTCache from the connection settings; constructors that take no expiry
        // supplier use one that always returns 0.
        this(fetchFunctions, cacheConverters, cacheName,  MTCacheBuilder.build(connectionString, parameters,
                tenantIdSupplier, serviceName), () -> 0L);
    }

    /**
     * Constructs a new cache with the given cacheName and lazy loading functions.
     */
    public LazyMTCacheImpl(@NonNull String connectionString,
                           @NonNull String parameters,
                           @NonNull FetchFunctions<K, V> fetchFunctions,
                           @NonNull CacheConverters<K, V> cacheConverters,
                           @NonNull Supplier<@NonNull Optional<String>> tenantIdSupplier,
                           @NonNull String serviceName,
                           @NonNull String cacheName,
                           Supplier<Long> expirySupplier) {
        this(fetchFunctions, cacheConverters, cacheName, MTCacheBuilder.build(connectionString, parameters,
                tenantIdSupplier, serviceName), expirySupplier);
    }

    /**
     * Constructs a new cache with the given cacheName and lazy loading functions given a client managed by the caller.
     */
    public LazyMTCacheImpl(@NonNull Supplier<CacheClient> clientSupplier,
                           @NonNull FetchFunctions<K,V> fetchFunctions,
                           @NonNull CacheConverters<K,V> cacheConverters,
                           @NonNull Supplier<@NonNull Optional<String>> tenantIdSupplier,
                           @NonNull String serviceName,
                           @NonNull String cacheName) {
        // The client supplier is invoked only once, during construction.
        this(fetchFunctions, cacheConverters, cacheName, MTCacheBuilder.build(clientSupplier.get(),
                tenantIdSupplier, serviceName), () -> 0L);
    }

    /**
     * Constructs a new cache with the given cacheName and lazy loading functions given a client managed by the caller.
     */
    public LazyMTCacheImpl(@NonNull Supplier<CacheClient> clientSupplier,
                           @NonNull FetchFunctions<K,V> fetchFunctions,
                           @NonNull CacheConverters<K,V> cacheConverters,
                           @NonNull Supplier<@NonNull Optional<String>> tenantIdSupplier,
                           @NonNull String serviceName,
                           @NonNull String cacheName,
                           Supplier<Long> expirySupplier) {
        this(fetchFunctions, cacheConverters, cacheName, MTCacheBuilder.build(clientSupplier.get(),
                tenantIdSupplier, serviceName), expirySupplier);
    }

    /**
     * Constructs a new cache with the given cacheName and lazy loading functions given a cache client directly.
     */
    protected LazyMTCacheImpl(@NonNull CacheClient cacheClient,
                              @NonNull FetchFunctions<K,V> fetchFunctions,
                              @NonNull CacheConverters<K,V> cacheConverters,
                              @NonNull Supplier<@NonNull Optional<String>> tenantIdSupplier,
                              @NonNull String serviceName,
                              @NonNull String cacheName) {
        this(fetchFunctions, cacheConverters, cacheName, MTCacheBuilder.build(cacheClient,
                tenantIdSupplier, serviceName), () -> 0L);
    }
    /**
     * Every other constructor builds the MTCache and then delegates here; this one only assigns
     * fields and makes no cache calls.
     */
    private LazyMTCacheImpl(@NonNull FetchFunctions<K, V> fetchFunctions,
                            @NonNull CacheConverters<K, V> cacheConverters,
                            @NonNull String cacheName,
                            @NonNull MTCache mtCache,
                            Supplier<Long> expirySupplier) {
        this.fetchFunctions = fetchFunctions;
        this.cacheConverters = cacheConverters;
        this.cacheName = cacheName;
        this.mtCache = mtCache;
        this.expirySupplier = expirySupplier;
    }

    /**
     * get value from cache or lazy fetch it with the fetch function and then add it to cache.
     */
    @Override
    public CacheRecord<K, V> getValue(K key) {
        log.debug("get value from MT cache by key: {}", key);
        // A null key short-circuits with no cache read and no fetch, returning a record with a
        // null key, an empty value and foundInCache false.
        if (key == null) {
            return CacheRecord.<K, V>builder().key(null).value(Optional.empty()).foundInCache(false).build();
        }

        // Throws IllegalArgumentException before any cache access if the key converts to a blank
        // string.
        String keyAsString = keyToStringAndValidate(key);
        String valueFromCache = mtCache.get(keyAsString, cacheName);

        // Any non-null string counts as a hit here and is handed to the string-to-value converter.
        if (valueFromCache != null) {
            return CacheRecord.<K, V>builder()
                    .key(key)
                    .value(Optional.of(cacheConverters.getStringToValueConverter().apply(valueFromCache)))
                    .foundInCache(true)
                    .build();
        }

        log.debug("key '{}' is not found in MT cache, fetching from database", key);
        // Reached only on a miss; the fetch function receives the original typed key.
        V fetchedValue = fetchFunctions.getFetch().apply(key);
        // A null fetch result is not cached, so every later lookup of this key fetches again.
        if (fetchedValue == null) {
            return CacheRecord.<K, V>builder()
                    .key(key)
                    .value(Optional.empty())
                    .foundInCache(false)
                    .build();
        }
        // Writes the fetched value back with the supplier's current expiry; a blank value
        // conversion throws here, after the fetch has already run.
        mtCache.set(keyAsString, valueToStringAndValidate(fetchedValue), expirySupplier.get(), cacheName);

        // foundInCache false marks a value that came from the fetch function rather than the
        // cache.
        return CacheRecord.<K, V>builder()
                .key(key)
                .value(Optional.of(fetchedValue))
                .foundInCache(false)
                .build();
    }

    @Override
    public Collection<CacheRecord<K, V>> getValues(Collection<K> keys) {
        log.debug("get values from MT cache by keys: {}", keys);
        // Null or empty input returns an empty immutable set without touching the cache.
        if (CollectionUtils.isEmpty(keys)) {
            return Collections.emptySet();
        }

        // Null keys are dropped silently. Of keys that convert to the same string, the first is
        // kept.
        Map<String, K> keysAsString = keys.stream().filter(Objects::nonNull)
                .collect(Collectors.toMap(this::keyToStringAndValidate, key -> key, (first, repeated) -> first));

        // One batch read covers all distinct key strings.
        Map<String, String> foundInCacheRaw = mtCache.get(keysAsString.keySet(), cacheName);

        // Blank strings count as misses, so only non-blank strings are converted back to values.
        Map<K, Optional<V>> foundInCache = foundInCacheRaw.entrySet().stream()
                .filter(e -> StringUtils.isNotBlank(e.getValue()))
                .collect(Collectors.toMap(e -> keysAsString.get(e.getKey()), e -> Optional.of(cacheConverters.getStringToValueConverter().apply(e.getValue()))));

        // Misses are taken only from entries in the returned map that have a blank value; a
        // requested key that the map leaves out gets no record in the result.
        List<K> missedKeys = foundInCacheRaw.entrySet().stream()
                .filter(e -> StringUtils.isBlank(e.getValue()))
                .map(e -> keysAsString.get(e.getKey())).toList();

        // When every key is a hit, no fetch and no cache write happen.
        if (missedKeys.isEmpty()) {
            return mergeCachedAndFetchedValues(foundInCache, missedKeys, Map.of());
        }

        // Only the missed keys are fetched, in a single call, and the fetch may return fewer keys
        // than it was given.
        Map<K, V> fetchedValues = fetchFunctions.getFetchMany().apply(missedKeys);
        // Fetched pairs are written back before the result is built.
        updateCache(fetchedValues);
        return mergeCachedAndFetchedValues(foundInCache, missedKeys, fetchedValues);
    }

    /**
     * Converts the fetched pairs to strings and writes them in one batch with the supplier's
     * current expiry; pairs with a null key or a null value are skipped.
     */
    private void updateCache(Map<K, V> fetched) {
        Map<String, String> msetParams = new HashMap<>();
        fetched.forEach((key, value) -> {
            if (key != null && value != null) {
                msetParams.put(keyToStringAndValidate(key), valueToStringAndValidate(value));
            }
        });

        mtCache.set(msetParams, expirySupplier.get(), cacheName);
    }

    /**
     * Builds records in three groups: cache hits with foundInCache true, every fetched entry with
     * foundInCache false, and missed keys the fetch did not return, with an empty value. For
     * requested keys a, b and c where a is cached and the fetch returns only b, the result holds a
     * as a hit, b as fetched and c as empty.
     */
    private Collection<CacheRecord<K, V>> mergeCachedAndFetchedValues(Map<K, Optional<V>> valuesFromCache, List<K> missedKeys, Map<K, V> fetched) {
        Collection<CacheRecord<K, V>> toReturn = new ArrayList<>();
        toReturn.addAll(valuesFromCache.entrySet().stream()
                .filter(entry -> entry.getValue().isPresent())
                .map(entry -> CacheRecord.<K, V>builder().key(entry.getKey()).value(entry.getValue()).foundInCache(true).build())
                .collect(Collectors.toSet()));
        // A fetched key mapped to null becomes a record with an empty value.
        toReturn.addAll(fetched.entrySet().stream()
                .map(entry -> CacheRecord.<K, V>builder().key(entry.getKey()).value(Optional.ofNullable(entry.getValue())).foundInCache(false).build())
                .collect(Collectors.toSet()));
        // A fetched key mapped to null is already covered by the previous group, so containsKey,
        // not a value check, decides membership here.
        toReturn.addAll(missedKeys.stream().filter(missedKey -> !fetched.containsKey(missedKey))
                .map(missedKey -> CacheRecord.<K, V>builder().key(missedKey).value(Optional.empty()).foundInCache(false).build())
                .collect(Collectors.toSet()));

        return toReturn;
    }

    @Override
    public void put(K key, V value) {
        // Uses the expiry supplier's current value, unlike the no-expiry putAll.
        put(key, value, expirySupplier.get());
    }

    @Override
    public void put(K key, V value, long expiry) {
        // A null key or value is logged and ignored rather than rejected.
        if (key != null && value != null) {
            log.debug("put <{}, {}> to MT cache", key, value);
            // Conversion errors happen before the try block, so they escape as
            // IllegalArgumentException rather than being wrapped.
            String keyAsString = keyToStringAndValidate(key);
            String valueAsString = valueToStringAndValidate(value);
            try {
                mtCache.set(keyAsString, valueAsString, expiry, cacheName);
            } catch (Exception e) {
                // Only failures of the cache write are wrapped, with both strings in the message.
                throw new JFrogCacheException(String.format("Can't put key: %s with value %s", keyAsString, valueAsString), e);
            }
        } else {
            log.warn("Invalid key or value. key {}, value {}.", key, value);
        }
    }

    @Override
    public void putAll(Map<K, V> entries) {
        // Passes a fixed expiry of 0, not the supplier's value.
        putAll(entries, 0L);
    }

    @Override
    public void putAll(Map<K, V> entries, long expiry) {
        // A null or empty map returns without any cache call.
        if (CollectionUtils.isEmpty(entries)) {
            log.debug("Empty or null map");
            return;
        }
        log.debug("PutAll {} to MT cache", entries);

        Map<String, String> entriesAsString = new HashMap<>();
        // Keys that convert to the same string collapse into one entry, and the last one iterated
        // wins; any blank conversion aborts the whole batch before anything is written.
        entries.forEach((key, value) ->
                entriesAsString.put(keyToStringAndValidate(key), valueToStringAndValidate(value)));

        try {
            mtCache.set(entriesAsString, expiry, cacheName);
        } catch (Exception e) {
            throw new JFrogCacheException(String.format("Can't put keys and values: %s", entriesAsString), e);
        }
    }

    @Override
    public void invalidateAll() {
        // Clears all entries under this cache name, as the MTCache scopes them.
        mtCache.invalidateAll(cacheName);
    }

    @Override
    public boolean invalidate(K key) {
        log.debug("Invalidating MT cache entry with key '{}'", key);
        // A null key returns false without a cache call; otherwise the result is whatever the
        // MTCache reports for the delete.
        if (key == null) {
            return false;
        }
        String keyAsString = keyToStringAndValidate(key);
        return mtCache.invalidate(keyAsString, cacheName);
    }

    private String keyToStringAndValidate(K key) {
        // The converter result must be non-blank, so null, empty and whitespace-only strings all
        // throw and no key maps to a blank cache key.
        String keyAsString = cacheConverters.getKeyToStringConverter().apply(key);
        if (StringUtils.isBlank(keyAsString)) {
            throw new IllegalArgumentException("Can't convert key to string with the given conversion function. key: {}" + key);
        }

        return keyAsString;
    }

    private String valueToStringAndValidate(V value) {
        // The same rule as for keys applies, so this class never writes a blank value, which
        // getValues would treat as a miss.
        String valueAsString = cacheConverters.getValueToStringConverter().apply(value);
        if (StringUtils.isBlank(valueAsString)) {
            throw new IllegalArgumentException("Can't convert value to string with the given conversion function. value: {}" + value);
        }

        return valueAsString;
    }

    /**
     * No op. Provided in order to respect the LazyMTCache contract.
     */
    @Override
    public void close() {
        // No op
    }
}
