/*
 * Immutable lookup result: key, optional value, and cache-hit flag.
 */
package org.jalrenor.common.cache.models;

import java.util.Optional;

import lombok.Builder;

@Builder
@SuppressWarnings("unused")
public record CacheRecord<K, V>(K key, Optional<V> value, boolean foundInCache) {
}
