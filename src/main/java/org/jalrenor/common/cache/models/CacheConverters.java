/*
 * Bundles the three functions a cache needs to turn keys and values into strings and strings back
 * into values. Lombok generates a builder, getters, toString and equals/hashCode. The builder goes
 * through the private constructor, so every built instance has passed validate and holds all three
 * functions.
 */
package org.jalrenor.common.cache.models;

import java.util.Objects;
import java.util.function.Function;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Builder
@Getter
@ToString
@EqualsAndHashCode
@SuppressWarnings({"unused"})
/**
 * Holds the converters between cache keys/values and their string form.
 */
public final class CacheConverters<K, V> {
    private final Function<K, @NonNull String> keyToStringConverter;
    private final Function<V, @NonNull String> valueToStringConverter;
    private final Function<String, @NonNull V> stringToValueConverter;

    private CacheConverters(Function<K, String> keyToStringConverter, Function<V, String> valueToStringConverter, Function<String, V> stringToValueConverter) {
        validate(keyToStringConverter, valueToStringConverter, stringToValueConverter);
        this.keyToStringConverter = keyToStringConverter;
        this.valueToStringConverter = valueToStringConverter;
        this.stringToValueConverter = stringToValueConverter;
    }

    // Fails fast with NullPointerException naming the first missing function, checked in key,
    // value, reverse order, before any field is assigned.
    private void validate(Function<K, String> keyToStringConverter, Function<V, String> valueToStringConverter, Function<String, V> stringToValueConverter) {
        Objects.requireNonNull(keyToStringConverter, "keyToStringConverter function cannot be null");
        Objects.requireNonNull(valueToStringConverter, "valueToStringConverter function cannot be null");
        Objects.requireNonNull(stringToValueConverter, "stringToValueConverter function cannot be null");
    }
}
