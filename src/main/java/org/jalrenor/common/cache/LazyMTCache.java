package org.jalrenor.common.cache;

import java.util.Collection;
import java.util.Map;

import org.jalrenor.common.cache.models.CacheRecord;

/**
 * Lazy-loading multi-tenant cache of key value records.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface LazyMTCache<K,V> {
    /**
     * Get a single value.
     *
     * @param key The key for Get value and cache.
     * @return CacheRecord should populate the right K, V with the foundInCache param.
     */
    CacheRecord<K, V> getValue(K key);
    /**
     * Get multiple values.
     *
     * @param keys the keys for Get values and cache.
     * @return Collection<CacheRecord> should populate the right K, V with the foundInCache param.
     */
    Collection<CacheRecord<K, V>> getValues(Collection<K> keys);

    /**
     * Put a single record in the cache.
     * @param key The key sent to create the value record.
     * @param value The value to put the cache.
     */
    void put(K key, V value);

    /**
     * Put a single record in the cache with an expiration.
     * @param key The key sent to create the value record.
     * @param value The value to put in the cache.
     */
    void put(K key, V value, long expiry);
    /**
     * Put several records in the cache.
     * @param entries The entries map to put the cache.
     */
    void putAll(Map<K, V> entries);

    /**
     * Put several records in the cache with an expiration.
     * @param entries The entries map to put the cache.
     */
    void putAll(Map<K, V> entries, long expiry);

    /**
     * Invalidate all the entries of the cache.
     */
    void invalidateAll();

    /**
     * Delete from the cache the entry associated with the given key.
     * If other partition already deleted it, false will return.
     * In case of the record not found, false will return.
     * Otherwise, true will return.
     *
     * @param k The key of the entry to invalidate.
     */
    boolean invalidate(K k);

    /**
     * close the cache client.
     * DO NOT do complex operations.
     */
    void close();
}
