package org.jalrenor.common.cache;

import java.util.Collection;
import java.util.Map;

/**
 * Use it to cache key value where key is associated with a tenant and key-value are associated with a local cache name
 *
 */
public interface MTCache {

    /**
     * Get a key for a given tenant
     * @param key
     * @param localCacheName
     * @return key value
     */
    String get(String key, String localCacheName);
    /**
     * same as get except MGET for a set of keys
     * @param keys
     * @param localCacheName
     * @return map.key -value
     */
    Map<String, String> get(Collection<String> keys, String localCacheName);
    /**
     * Set a key with a default expiry if no expiry is already exists.
     * @param key
     * @param value
     * @param localCacheName
     */
    void set(String key, String value, String localCacheName);

    /**
     * Set a key with expiry in milliseconds
     * @param key
     * @param value
     * @param expiryInMillis
     * @param localCacheName
     */
    void set(String key, String value, long expiryInMillis, String localCacheName);

    /**
     * MSET with default expiry if no expiry is already exists.
     * @param params
     * @param localCacheName
     */
    void set(Map<String, String> params, String localCacheName);

    /**
     * MSET with the given expiry in milliseconds.
     * @param params
     * @param expiryInMillis
     * @param localCacheName
     */
    void set(Map<String, String> params, long expiryInMillis, String localCacheName);

    /**
     * Invalidate a key for a given tenant and local cache name / type.
     * @param key
     * @param localCacheName
     * @return true if we invalidate a cache, false otherwise.
     */
    boolean invalidate(String key, String localCacheName);

    /**
     * Invalidate all keys for a given tenant and local cache name / type.
     * @param localCacheName
     */
    void invalidateAll(String localCacheName);

    /**
     * Close the connection to cache client if needed.
     */
    void close();
}
