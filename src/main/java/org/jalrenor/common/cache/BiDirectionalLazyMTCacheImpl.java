package org.jalrenor.common.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.CacheRecord;
import org.jalrenor.common.cache.models.FetchFunctions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Stores two {@link LazyMTCacheImpl}s internally to implement operations which
 * allow lazy loading of cached entries in both directions for the same stored entry.
 *
 */
public class BiDirectionalLazyMTCacheImpl<K,V> implements BiDirectionalLazyMTCache<K,V> {
    private static final Logger log = LoggerFactory.getLogger(BiDirectionalLazyMTCacheImpl.class);

    /**
     * Forward cache (K to V); left public so callers can reach the underlying single-direction
     * cache.
     */
    public final LazyMTCache<K, V> lazyMTCache;
    /**
     * Inverted cache (V to K); both caches share the same cacheName, so the converters must keep
     * forward and inverted keys from colliding.
     */
    private final LazyMTCache<V, K> lazyMTCacheInverted;

    public BiDirectionalLazyMTCacheImpl(@NonNull String connectionString,
                                      @NonNull String parameters,
                                      @NonNull FetchFunctions<K, V> fetchFunctions,
                                      @NonNull FetchFunctions<V, K> fetchInvertedFunctions,
                                      @NonNull CacheConverters<K, V> cacheConverters,
                                      @NonNull CacheConverters<V, K> cacheInvertedConverters,
                                      @NonNull Supplier<@NonNull Optional<String>> tenantIdSupplier,
                                      @NonNull String serviceName,
                                      @NonNull String cacheName) {
        lazyMTCache = new LazyMTCacheImpl<K,V>(connectionString,
                parameters, fetchFunctions, cacheConverters, tenantIdSupplier, serviceName, cacheName);
        lazyMTCacheInverted = new LazyMTCacheImpl<V,K>(connectionString,
                parameters, fetchInvertedFunctions, cacheInvertedConverters, tenantIdSupplier, serviceName, cacheName);
    }

    protected BiDirectionalLazyMTCacheImpl(LazyMTCacheImpl<K, V> lazyMTCache, LazyMTCacheImpl<V, K> lazyMTCacheInverted) {
        this.lazyMTCache = lazyMTCache;
        this.lazyMTCacheInverted = lazyMTCacheInverted;
    }

    /**
     *
     * @param value The key for Get value and cache.
     * @return CacheRecord should populate the right K, V with the foundInCache param.
     */
    @Override
    public CacheRecord<V, K> invertedValue(V value) {
        log.trace("Inverted value {}", value);
        // A miss in the inverted cache triggers the inverted fetch function, which has already
        // stored V to K.
        CacheRecord<V, K> res = lazyMTCacheInverted.getValue(value);

        res.value().ifPresentOrElse(key -> {
            // Only a freshly fetched pair needs mirroring into the forward cache; a cached hit is
            // assumed to be mirrored already.
            if (!res.foundInCache()) {
                // Uses the forward cache's default expiry, not the expiry the inverted entry got.
                lazyMTCache.put(key, value);
            }
        }, () -> log.debug("Inverted value not found for {}", value));

        return res;
    }

    /**
     * @param values the keys for Get values and cache.
     * @return Collection<CacheRecord> should populate the right K, V with the foundInCache param.
     */
    @Override
    public Collection<CacheRecord<V, K>> getInvertedValues(Collection<V> values) {
        log.trace("Inverted values {}", values);
        Collection<CacheRecord<V, K>> res =  lazyMTCacheInverted.getValues(values);

        // Collectors.toMap throws IllegalStateException if two values fetched in one call map to
        // the same key, so the mapping must be one to one.
        Map<K,V> putInCache = res.stream()
                .filter(vk -> vk.value().isPresent() && !vk.foundInCache())
                .collect(Collectors.toMap(kv -> kv.value().get(), CacheRecord::key));

        if (!putInCache.isEmpty()) {
            lazyMTCache.putAll(putInCache);
        }

        return res;
    }

    /**
     *
     * @param key The key for Get value and cache.
     * @return CacheRecord should populate the right K, V with the foundInCache param.
     */
    @Override
    public CacheRecord<K, V> getValue(K key) {
        log.trace("getValue {}", key);

        CacheRecord<K, V> res = lazyMTCache.getValue(key);

        // Mirrors only freshly fetched values into the inverted cache; an empty result leaves both
        // caches untouched.
        res.value().ifPresent(val -> {
            if (!res.foundInCache()) {
                lazyMTCacheInverted.put(val, key);
            }
        });
        return res;
    }

    /**
     *  @param keys the keys for Get values and cache.
     * @return Collection<CacheRecord> should populate the right K, V with the foundInCache param.
     */
    @Override
    public Collection<CacheRecord<K, V>> getValues(Collection<K> keys) {
        log.trace("Get value {}", keys);
        Collection<CacheRecord<K, V>> res =  lazyMTCache.getValues(keys);

        // Two keys with the same fetched value make toMap throw a duplicate-key
        // IllegalStateException.
        Map<V,K> putInCache = res.stream()
                .filter(kv -> kv.value().isPresent() && !kv.foundInCache())
                .collect(Collectors.toMap(kv -> kv.value().get(), CacheRecord::key));

        if (!putInCache.isEmpty()) {
            lazyMTCacheInverted.putAll(putInCache);
        }

        return res;
    }

    /**
     * Put a single record in the cache.
     *
     * @param key   The key sent to create the value record.
     * @param value The value to put the cache.
     */
    @Override
    public void put(K key, V value) {
        // 0L is passed as the expiry, which is not the forward cache's expirySupplier value.
        put(key, value, 0L);
    }

    /**
     * Put a single record in the cache with an expiration.
     *
     * @param key   The key sent to create the value record.
     * @param value The value to put in the cache.
     */
    @Override
    public void put(K key, V value, long expiry) {
        log.trace("Put {} {}, expiry: {}", key, value, expiry);
        // The forward write happens first; if it throws, the inverted cache is not written.
        lazyMTCache.put(key, value, expiry);
        lazyMTCacheInverted.put(value, key, expiry);
    }

    /**
     * Put several records in the cache.
     *
     * @param entries The entries map to put the cache.
     */
    @Override
    public void putAll(Map<K, V> entries) {
        putAll(entries, 0L);
    }

    /**
     * Put several records in the cache with an expiration.
     *
     * @param entries The entries map to put the cache.
     */
    @Override
    public void putAll(Map<K, V> entries, long expiry) {
        log.trace("PutAll {}", entries);
        if (CollectionUtils.isEmpty(entries)) {
            return;
        }
        lazyMTCache.putAll(entries, expiry);

        // Inverting throws IllegalStateException when two keys share a value, after the forward
        // cache was already written.
        Map<V, K> invertedEntries = entries.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        lazyMTCacheInverted.putAll(invertedEntries, expiry);
    }

    /**
     * Invalidate all the entries of the cache.
     */
    @Override
    public void invalidateAll() {
        log.trace("InvalidateAll");
        lazyMTCache.invalidateAll();
        lazyMTCacheInverted.invalidateAll();
    }

    /**
     * Delete from the cache the entry associated with the given key.
     * If other partition already deleted it, false will return.
     * In case of the record not found, false will return.
     * Otherwise, true will return.
     *
     * @param k The key of the entry to invalidate.
     */
    @Override
    public boolean invalidate(K k) {
        log.trace("Invalidate {}", k);
        // The lookup can trigger a fetch and cache write when the key is not cached, just to learn
        // the value to remove from the inverted side.
        CacheRecord<K, V> cached = lazyMTCache.getValue(k);
        V v = cached.value().orElse(null);
        if (v != null) {
            lazyMTCache.invalidate(k);
            lazyMTCacheInverted.invalidate(v);
        }
        // The result reflects whether the entry was cached, not the results of the two
        // invalidate calls; a value the lookup had to fetch was not there to remove.
        return v != null && cached.foundInCache();
    }

    /**
     * close the cache client.
     * DO NOT do complex operations.
     */
    @Override
    public void close() {
        log.info("close");
        lazyMTCache.close();
        lazyMTCacheInverted.close();
    }
}
