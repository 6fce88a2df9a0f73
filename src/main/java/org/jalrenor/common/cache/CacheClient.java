package org.jalrenor.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * String-level client; implementations must be closed through AutoCloseable.
 */
public interface CacheClient extends AutoCloseable {
    /**
     * Get a key and return a String representation of the value.
     * @param key
     * @return string value of a specific key from the cache
     */
    String get(String key);

    /**
     * MGET variadic keys.
     * @param sanitizedKeys
     * @return Map of key, value of the requested cached keys.
     */
    Map<String, String> get(Collection<String> sanitizedKeys);

    /**
     * Set a string key and value with a given expiry date.
     * @param key to be set
     * @param value to be set
     * @param expiryInMilliseconds expiry of a key
     */
    void set(String key, String value, long expiryInMilliseconds);

    /**
     * Set a key and a value without an explicit expiry.
     * @param key
     * @param value
     */
    void setWithoutExpiry(String key, String value);

    /**
     * get all keys with prefix.
     * @param sanitizedKey
     * @return all keys from cache that start with this prefix.
     */
    List<String> getKeysWithPrefix(String sanitizedKey);

    /**
     * MSET variadic keys and a value with a given expiry date.
     * @param params map with all the keys and their values
     * @param expiry to be set on all keys
     */
    void set(Map<String, String> params, long expiry);

    /**
     * Delete key from cache.
     * @param key to delete
     * @return true if the key was deleted.
     */
    boolean invalidate(String key);

    /**
     * Delete all keys from cache with the given prefix.
     * @param prefix
     */
    void invalidateAllWithPrefix(String prefix);

    /**
     * Get a lock for the given key.
     *
     * @param key    key to use lock for.
     * @param maxAge maxAge of lock in milliseconds (after this time the lock is automatically released).
     * @return DistributedLock.
     */
    DistributedLock acquireLock(String key, long maxAge);
}
