/*
 * Adds reverse lookups to LazyMTCache, returning records whose key and value types are swapped.
 */
package org.jalrenor.common.cache;

import java.util.Collection;

import org.jalrenor.common.cache.models.CacheRecord;

public interface BiDirectionalLazyMTCache<K, V> extends LazyMTCache<K, V> {

    CacheRecord<V, K> invertedValue(V v);

    /**
     * Batch form of invertedValue for a collection of values.
     */
    Collection<CacheRecord<V, K>> getInvertedValues(Collection<V> vs);

}
