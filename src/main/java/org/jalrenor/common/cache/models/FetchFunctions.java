/*
 * Bundles the loaders a cache uses to get data from its source: one key, a list of keys returned
 * as a key-to-value map, or everything as a map. Lombok supplies a builder, getters, toString and
 * equals/hashCode. The builder routes through the private constructor, so every built instance has
 * passed validate and holds all three.
 */
package org.jalrenor.common.cache.models;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
@EqualsAndHashCode
@SuppressWarnings({"unused"})
/**
 * Holds the functions that fetch a single value, several values by key, or all values.
 */
public final class FetchFunctions<K,V> {
    private final Function<K,V> fetch;
    private final Function<List<K>/*keys*/,Map<K,V>/*Records*/> fetchMany;
    private final Supplier<Map<K/*Id*/,V/*Model*/>> fetchAll;

    private FetchFunctions(Function<K, V> fetch, Function<List<K>, Map<K, V>> fetchMany, Supplier<Map<K, V>> fetchAll) {
        validate(fetch, fetchMany, fetchAll);
        this.fetch = fetch;
        this.fetchMany = fetchMany;
        this.fetchAll = fetchAll;
    }

    // Any null function or supplier throws NullPointerException with its name, checked in
    // declaration order, so a built instance never has an absent loader.
    private void validate(Function<K, V> fetch, Function<List<K>, Map<K, V>> fetchMany, Supplier<Map<K, V>> fetchAll) {
        Objects.requireNonNull(fetch, "fetch function cannot be null");
        Objects.requireNonNull(fetchMany, "fetchMany function cannot be null");
        Objects.requireNonNull(fetchAll, "fetchAll supplier cannot be null");
    }
}
