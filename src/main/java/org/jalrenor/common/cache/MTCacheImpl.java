package org.jalrenor.common.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.cache.clients.CacheClientFactory;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;

/**
 * Cache implementation that is meant for multi-tenant services.
 * This implementation relies on tenant id and prefixes it to cache keys to enforce key separation among different tenants.
 * The use of this class is in contexts where tenant id can be derived such as API calls which includes a subscription context which in turn has
 * a tenant ID.
 *
 * Usage:
 * MTCache cache = MTCacheBuilder.build(connectionString, parameters, () -> getTenantId(), serviceType)
 * cache.set(key1, value1, expiry1, cacheName)
 * cache.set(key2, value2, expiry2, cacheName)
 **/

@Slf4j
public class MTCacheImpl implements MTCache {
    public static final String TENANT_ID_NOT_PROVIDED = "Tenant ID not provided";
    protected CacheClient cacheClient;
    @NonNull Supplier<@NonNull Optional<String>> tenantIdSupplier;
    private final String serviceType;

    /**
     * Build a MultiTenantCache that uses the connectionString to connect to the cache
     * @param connectionString cache connection string (e.g. Memcached/Redis)
     * @param parameters serialized cache parameters, parsed by {@link org.jalrenor.common.cache.models.CacheProperties}
     * @param tenantIdSupplier a method to retrieve the tenant id
     * @param serviceType the service type, added to every cache key
     */
    protected MTCacheImpl(@NonNull String connectionString, @NonNull String parameters,
            @NonNull Supplier<@NonNull Optional<String>> tenantIdSupplier, @NonNull String serviceType) {
        log.info("Initialize new cache client");
        this.cacheClient = CacheClientFactory.getCacheClientByConfig(connectionString, parameters);
        this.tenantIdSupplier = tenantIdSupplier;
        this.serviceType = serviceType;
    }

    /**
     * Build a MultiTenant Cache using a given cache client instance
     * @param cacheClient cache client (e.g. Redis/Memcached etc.)
     * @param tenantIdSupplier a method to retrieve the tenant id
     * @param serviceType the service type, added to every cache key
     */
    protected MTCacheImpl(@NonNull CacheClient cacheClient, @NonNull Supplier<@NonNull Optional<String>> tenantIdSupplier,  @NonNull String serviceType) {
        this.cacheClient = cacheClient;
        this.tenantIdSupplier = tenantIdSupplier;
        this.serviceType = serviceType;
    }

    /**
     * fetch cache key value.
     * NOTE: - Supplied tenant id through the supplier method, the service type and the cache name are added to the key
     * (e.g. key=>tenantId:serviceType:cacheName:key) for separation among keys
     * @return null if not exists
     */
    @Override
    public String get(String key, String cacheName) {
        String contextAwareKey = convertToMTKey(key, cacheName);
        log.debug("get key: {}", contextAwareKey);
        return cacheClient.get(contextAwareKey);
    }

    @Override
    public Map<String, String> get(Collection<String> keys, String cacheName) {
        //Context aware keys to original keys map
        Map<String, String> ctxAwareKeysToOriginal  = keys.stream().collect(Collectors.toMap(key -> convertToMTKey(key, cacheName), Function.identity(), (first, repeated) -> first));
        log.debug("get keys: {}", ctxAwareKeysToOriginal);
        Map<String, String> ctxAwareCachedKeyValMap = cacheClient.get(ctxAwareKeysToOriginal.keySet());
        Map<String, String> results = new HashMap<>();
        // Only entries the client returned are mapped back, so a missing key may be absent or map
        // to null depending on the client.
        for (Map.Entry<String, String> entry : ctxAwareCachedKeyValMap.entrySet()) {
            String ctxAwareKey = entry.getKey();
            results.put(ctxAwareKeysToOriginal.get(ctxAwareKey), entry.getValue());
        }
        return results;
    }

    /**
     * set cache
     */
    @Override
    public void set(String key, String value, String cacheName) {
        String contextAwareKey = convertToMTKey(key, cacheName);
        log.debug("set key: {}", contextAwareKey);
        // An expiry of 0 is passed through; each client decides what it means, and Memcached
        // replaces it with the maximum allowed expiry.
        cacheClient.set(contextAwareKey, value, 0);
    }

    /**
     * set cache
     */
    @Override
    public void set(String key, String value, long expiry, String cacheName) {
        String contextAwareKey = convertToMTKey(key, cacheName);
        log.debug("set key: {} with expiry {}", contextAwareKey, expiry);
        cacheClient.set(contextAwareKey, value, expiry);
    }

    /**
     * Set Keys Values pairs with no expiry, keys are separated by tenant
     */
    @Override
    public void set(Map<String, String> keyValMap, String cacheName) {
        set(keyValMap, 0, cacheName);
    }

    /**
     * Set Keys Values pairs with given Expiry, keys are separated by tenant
     */
    @Override
    public void set(Map<String, String> keyValMap, long expireAfterWrite, String cacheName) {
        Map<String, String> keyValContextAwareMap = keyValMap.entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> convertToMTKey(entry.getKey(), cacheName), Map.Entry::getValue));
        log.debug("set keys: {}", keyValContextAwareMap);
        cacheClient.set(keyValContextAwareMap, expireAfterWrite);
    }

    /**
     * remove cache key
     */
    @Override
    public boolean invalidate(String key, String cacheName) {
        String contextAwareKey = convertToMTKey(key, cacheName);
        log.debug("invalidate key: {}", contextAwareKey);
        return cacheClient.invalidate(contextAwareKey);
    }

    /**
     * remove all cache keys for a given tenant
     */
    @Override
    public void invalidateAll(String cacheName) {
        // The tenant id is fetched here only for logging; getKeyPrefix fetches it again.
        String tenantId = getTenantId();
        log.debug("invalidate all for tenant id: {}; service: {}; cache: {}", tenantId, serviceType, cacheName);
        cacheClient.invalidateAllWithPrefix(getKeyPrefix(cacheName));
    }

    /**
     * An empty Optional or a blank id fails fast, so no key is ever built without a tenant.
     */
    private String getTenantId() {
        return tenantIdSupplier.get().filter(StringUtils::isNotBlank)
                .orElseThrow(() -> new IllegalArgumentException(TENANT_ID_NOT_PROVIDED));
    }

    /**
     * Every failure here, including a blank or missing tenant id and a null key, comes out as an
     * IllegalArgumentException wrapping the cause.
     */
    private String convertToMTKey(String key, String cacheName) {
        try {
            if (key == null) {
                throw new IllegalArgumentException("key cannot be null");
            }
            return getKeyPrefix(cacheName) + key;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cant convert key to string with the given tenant-id provider ", e);
        }
    }

    /**
     * The tenant id is read from the supplier on every call. For example tenant "t1", service
     * "svc" and cache "users" give the prefix "t1:svc:users:".
     */
    private String getKeyPrefix(String cacheName) {
        return getTenantId() + ":" + serviceType + ":" + cacheName + ":";
    }

    /**
     * close the cache client
     */
    @Override
    public void close() {
        if (cacheClient != null) {
            try {
                cacheClient.close();
            } catch (Exception e) {
                throw new JFrogCacheException("could not close client", e);
            }
        }
    }
}
