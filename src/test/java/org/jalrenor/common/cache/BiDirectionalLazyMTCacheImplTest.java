/*
 * Checks that BiDirectionalLazyMTCacheImpl keeps a forward cache (String to Long) and an inverted
 * cache (Long to String) in step. Each test builds the wrapper around two Mockito mocks of
 * LazyMTCacheImpl, stubs one side's lookup to return a CacheRecord, and then verifies what the
 * wrapper wrote to the other side. The record's foundInCache flag and optional value model three
 * cases: a hit, a miss whose value was fetched, and a miss with nothing found. Only the fetched
 * case should be mirrored as a reversed pair. Writes and invalidations are checked to reach both
 * sides, and setup clears a static field on MTCacheBuilder before every test.
 */
package org.jalrenor.common.cache;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.common.cache.models.CacheRecord;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.jalrenor.common.cache.LazyMTCacheImplTest.getDefaultFetchFunctionBuilder;
import static org.jalrenor.common.cache.LazyMTCacheImplTest.getStringConvertFunctionBuilder;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class BiDirectionalLazyMTCacheImplTest {

    /**
     * Each USER_n is paired with the value nL throughout, so a mirrored pair in a verification
     * reads as (nL, USER_n) on the inverted side and (USER_n, nL) on the forward side.
     */
    private static final String USER_1 = "user|1";
    private static final String USER_2 = "user|2";
    private static final String USER_3 = "user|3";

    /**
     * TestNG runs this before every test method, so a cache instance held statically by
     * MTCacheBuilder from one test, such as the one the constructor test may create, cannot leak
     * into the next.
     */
    @BeforeMethod
    public void setup() throws NoSuchFieldException, IllegalAccessException {
        // Reset the static mtCache instance held by MTCacheBuilder
        Field instance = MTCacheBuilder.class.getDeclaredField("mtCache");
        // getDeclaredField finds the field whatever its visibility, but writing to it reflectively
        // only succeeds once access checks are turned off here.
        instance.setAccessible(true);
        // The first null is the target object, which is ignored because the field is static. The
        // second null is the new value, which leaves the builder with no cached instance.
        instance.set(null, null);
    }

    /**
     * A null key is passed straight to the forward mock. A record that is empty and not found in
     * the cache must not produce any write to the inverted side.
     */
    @Test
    public void testValueNullKey() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        // Mockito matches the literal null argument, so this stub answers only getValue(null).
        when(mtCache.getValue(null)).thenReturn(getCacheValue(null, null, false));
        Optional<Long> val = cache.getValue(null).value();
        assertFalse(val.isPresent());
        verify(invertedCache, times(0)).put(any(), any());
    }

    /**
     * foundInCache true means the value already came from the cache, so the wrapper must return it
     * but must not write the reverse pair (1L, USER_1) again.
     */
    @Test
    public void testValueFoundInCache() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        when(mtCache.getValue(USER_1)).thenReturn(getCacheValue(USER_1, 1L, true));
        Optional<Long> val = cache.getValue(USER_1).value();
        assertTrue(val.isPresent());
        verify(invertedCache, times(0)).put(any(), any());
    }

    /**
     * foundInCache false with a present value is the fetched case, where the lazy loader produced
     * 1L for USER_1. The wrapper must mirror it into the inverted side.
     */
    @Test
    public void testValueNotFoundInCacheButFetched() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        when(mtCache.getValue(USER_1)).thenReturn(getCacheValue(USER_1, 1L, false));
        Optional<Long> val = cache.getValue(USER_1).value();
        assertTrue(val.isPresent());
        // The two-argument put is verified here, which is a different overload from the
        // three-argument put(key, value, 0L) that the direct put tests check.
        verify(invertedCache, times(1)).put(1L, USER_1);
    }

    /**
     * A miss with an empty value gives the inverted side no key to store, so no put may happen at
     * all.
     */
    @Test
    public void testValueNotFoundInCacheAndNotFetched() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        when(mtCache.getValue(USER_1)).thenReturn(getCacheValue(USER_1, null, false));
        Optional<Long> val = cache.getValue(USER_1).value();
        assertTrue(val.isEmpty());
        verify(invertedCache, times(0)).put(any(), any());
    }


    /**
     * invertedValue returns the CacheRecord itself, so this test and the three that follow can
     * also assert foundInCache. The getValue tests read only value().
     */
    @Test
    public void testInvertedValueNullKey() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        when(invertedCache.getValue(null)).thenReturn(getCacheInvertedValue(null, null, false));
        // The record from the inverted mock is expected to be passed back with both its value and
        // its foundInCache flag unchanged.
        CacheRecord<Long, String> val = cache.invertedValue(null);
        assertFalse(val.value().isPresent());
        assertFalse(val.foundInCache());
        verify(mtCache, times(0)).put(any(), any());
    }

    /**
     * A hit on the inverted side leaves the forward side untouched, just as a forward hit leaves
     * the inverted side alone.
     */
    @Test
    public void testInvertedValueFoundInCache() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        when(invertedCache.getValue(1L)).thenReturn(getCacheInvertedValue(1L, USER_1, true));
        CacheRecord<Long, String> val = cache.invertedValue(1L);
        assertTrue(val.value().isPresent());
        assertTrue(val.foundInCache());
        verify(mtCache, times(0)).put(any(), any());
    }

    /**
     * For the inverted lookup, the fetched case flows in the opposite direction: the key 1L and
     * the fetched value USER_1 are written back to the forward cache as put(USER_1, 1L).
     */
    @Test
    public void testInvertedValueNotFoundInCacheButFetched() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        when(invertedCache.getValue(1L)).thenReturn(getCacheInvertedValue(1L, USER_1, false));
        CacheRecord<Long, String> val = cache.invertedValue(1L);
        assertTrue(val.value().isPresent());
        assertFalse(val.foundInCache());
        verify(mtCache, times(1)).put(USER_1, 1L);
    }

    /**
     * If nothing is found for 1L, there is no String to use as a forward key, so the forward cache
     * must receive no put.
     */
    @Test
    public void testInvertedValueNotFoundInCacheAndNotFetched() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        when(invertedCache.getValue(1L)).thenReturn(getCacheInvertedValue(1L, null, false));
        CacheRecord<Long, String> val = cache.invertedValue(1L);
        assertTrue(val.value().isEmpty());
        assertFalse(val.foundInCache());
        verify(mtCache, times(0)).put(any(), any());
    }

    /**
     * The null collection is passed on to the forward mock unchanged. The wrapper must not call
     * putAll with an empty map when nothing was fetched.
     */
    @Test
    public void testGetValuesNull() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);

        when(mtCache.getValues(null)).thenReturn(Set.of());
        Collection<CacheRecord<String, Long>> values = cache.getValues(null);

        assertEquals(values.size(), 0);
        verify(invertedCache, times(0)).putAll(any());
    }

    /**
     * An empty key set behaves the same as null: the result is empty and the inverted side gets no
     * write.
     */
    @Test
    public void testGetValuesEmptyList() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);

        when(mtCache.getValues(Set.of())).thenReturn(Set.of());
        Collection<CacheRecord<String, Long>> values = cache.getValues(Set.of());

        assertEquals(values.size(), 0);
        verify(invertedCache, times(0)).putAll(any());
    }

    /**
     * All three records are hits, so the batch must produce no mirroring call.
     */
    @Test
    public void testGetValuesAllFoundInCache() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);

        when(mtCache.getValues(Set.of(USER_1, USER_2, USER_3))).thenReturn(Set.of(
                        getCacheValue(USER_1, 1L, true),
                        getCacheValue(USER_2, 2L, true),
                        getCacheValue(USER_3, 3L, true)
                )
        );
        Collection<CacheRecord<String, Long>> values = cache.getValues(Set.of(USER_1, USER_2, USER_3));

        Set<CacheRecord<String, Long>> expected = Set.of(
                getCacheValue(USER_1, 1L, true),
                getCacheValue(USER_2, 2L, true),
                getCacheValue(USER_3, 3L, true)
        );
        assertEquals(values.size(), 3);
        // The result is typed as a Collection, so it is copied into a HashSet before comparing it
        // with a Set. The comparison also relies on CacheRecord's equality comparing fields,
        // because the expected records are separate instances.
        assertEquals(new HashSet<>(values), expected);
        verify(invertedCache, times(0)).putAll(any());
    }

    /**
     * All three records are fetched misses.
     */
    @Test
    public void testGetValuesAllFetched() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);

        when(mtCache.getValues(Set.of(USER_1, USER_2, USER_3))).thenReturn(Set.of(
                        getCacheValue(USER_1, 1L, false),
                        getCacheValue(USER_2, 2L, false),
                        getCacheValue(USER_3, 3L, false)
                )
        );
        Collection<CacheRecord<String, Long>> values = cache.getValues(Set.of(USER_1, USER_2, USER_3));
        assertEquals(values.size(), 3);
        Set<CacheRecord<String, Long>> expected = Set.of(
                getCacheValue(USER_1, 1L, false),
                getCacheValue(USER_2, 2L, false),
                getCacheValue(USER_3, 3L, false)
        );
        assertEquals(new HashSet<>(values), expected);
        // The mirroring must happen as a single batched putAll of {1L=USER_1, 2L=USER_2,
        // 3L=USER_3}, not as three separate puts.
        verify(invertedCache, times(1)).putAll(getMappedValueKey(List.of(1L, 2L, 3L), List.of(USER_1, USER_2, USER_3)));
    }

    /**
     * In a mixed batch, USER_1 (fetched, 1L) is mirrored, USER_2 (fetched but empty) has nothing
     * to mirror, and USER_3 (hit) is skipped. So putAll receives only {1L=USER_1}.
     */
    @Test
    public void testGetValuesOneFetchedOneCachedOneNotFound() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);

        when(mtCache.getValues(Set.of(USER_1, USER_2, USER_3))).thenReturn(Set.of(
                        getCacheValue(USER_1, 1L, false),
                        getCacheValue(USER_2, null, false),
                        getCacheValue(USER_3, 3L, true)
                )
        );
        Collection<CacheRecord<String, Long>> values = cache.getValues(Set.of(USER_1, USER_2, USER_3));
        Set<CacheRecord<String, Long>> expected = Set.of(
                getCacheValue(USER_1, 1L, false),
                CacheRecord.<String, Long>builder().key(USER_2).value(Optional.empty()).foundInCache(false).build(),
                getCacheValue(USER_3, 3L, true)
        );
        assertEquals(values.size(), 3);
        assertEquals(new HashSet<>(values), expected);
        verify(invertedCache, times(1)).putAll(getMappedValueKey(List.of(1L), List.of(USER_1)));
    }

    /**
     * This is the batch lookup in the inverted direction. A null key collection reaches the
     * inverted mock unchanged, and the forward side gets no putAll.
     */
    @Test
    public void testGetInvertedValuesNull() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);

        when(invertedCache.getValues(null)).thenReturn(Set.of());
        Collection<CacheRecord<Long, String>> values = cache.getInvertedValues(null);

        assertEquals(values.size(), 0);
        verify(mtCache, times(0)).putAll(any());
    }

    /**
     * An empty Long key set returns an empty result and causes no write back to the forward side.
     */
    @Test
    public void testGetInvertedValuesEmptyList() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);

        when(invertedCache.getValues(Set.of())).thenReturn(Set.of());
        Collection<CacheRecord<Long, String>> values = cache.getInvertedValues(Set.of());

        assertEquals(values.size(), 0);
        verify(mtCache, times(0)).putAll(any());
    }

    /**
     * All three inverted records are hits, so no write goes back to the forward cache.
     */
    @Test
    public void testGetInvertedValuesAllFoundInCache() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);

        when(invertedCache.getValues(Set.of(1L, 2L, 3L))).thenReturn(Set.of(
                        getCacheInvertedValue(1L, USER_1, true),
                        getCacheInvertedValue(2L, USER_2, true),
                        getCacheInvertedValue(3L, USER_3, true)
                )
        );
        Collection<CacheRecord<Long, String>> values = cache.getInvertedValues(Set.of(1L, 2L, 3L));

        Collection<CacheRecord<Long, String>> expected = Set.of(
                CacheRecord.<Long, String>builder().key(1L).value(Optional.of(USER_1)).foundInCache(true).build(),
                CacheRecord.<Long, String>builder().key(2L).value(Optional.of(USER_2)).foundInCache(true).build(),
                CacheRecord.<Long, String>builder().key(3L).value(Optional.of(USER_3)).foundInCache(true).build()
        );
        assertEquals(values.size(), 3);
        assertEquals(values, expected);
        verify(mtCache, times(0)).putAll(any());
    }

    /**
     * All three inverted records are fetched misses.
     */
    @Test
    public void testGetInvertedValuesAllFetched() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);

        when(invertedCache.getValues(Set.of(1L, 2L, 3L))).thenReturn(Set.of(
                        getCacheInvertedValue(1L, USER_1, false),
                        getCacheInvertedValue(2L, USER_2, false),
                        getCacheInvertedValue(3L, USER_3, false)
                )
        );
        Collection<CacheRecord<Long, String>> values = cache.getInvertedValues(Set.of(1L, 2L, 3L));

        Collection<CacheRecord<Long, String>> expected = Set.of(
                CacheRecord.<Long, String>builder().key(1L).value(Optional.of(USER_1)).foundInCache(false).build(),
                CacheRecord.<Long, String>builder().key(2L).value(Optional.of(USER_2)).foundInCache(false).build(),
                CacheRecord.<Long, String>builder().key(3L).value(Optional.of(USER_3)).foundInCache(false).build()
        );
        assertEquals(values.size(), 3);
        assertEquals(values, expected);
        // The reversed pairs go to the forward side in a single call, {USER_1=1L, USER_2=2L,
        // USER_3=3L}.
        verify(mtCache, times(1)).putAll(getInvertedMappedValueKey(List.of(USER_1, USER_2, USER_3), List.of(1L, 2L, 3L)));
    }

    /**
     * Same mix as the forward batch test: 1L fetched is mirrored, 2L empty is skipped, and 3L hit
     * is skipped. That leaves {USER_1=1L} for the forward side.
     */
    @Test
    public void testGetInvertedValuesOneFetchedOneCachedOneNotFound() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);

        when(invertedCache.getValues(Set.of(1L, 2L, 3L))).thenReturn(Set.of(
                        getCacheInvertedValue(1L, USER_1, false),
                        getCacheInvertedValue(2L, null, false),
                        getCacheInvertedValue(3L, USER_3, true)
                )
        );
        Collection<CacheRecord<Long, String>> values = cache.getInvertedValues(Set.of(1L, 2L, 3L));

        Collection<CacheRecord<Long, String>> expected = Set.of(
                CacheRecord.<Long, String>builder().key(1L).value(Optional.of(USER_1)).foundInCache(false).build(),
                CacheRecord.<Long, String>builder().key(2L).value(Optional.empty()).foundInCache(false).build(),
                CacheRecord.<Long, String>builder().key(3L).value(Optional.of(USER_3)).foundInCache(true).build()
        );
        assertEquals(values.size(), 3);
        assertEquals(values, expected);
        verify(mtCache, times(1)).putAll(getInvertedMappedValueKey(List.of(USER_1), List.of(1L)));
    }



    /**
     * A direct put writes the forward pair and the reversed pair, each through the three-argument
     * overload with 0L as its last argument.
     */
    @Test
    public void testPut() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        cache.put(USER_1, 1L);
        verify(mtCache, times(1)).put(USER_1, 1L, 0L);
        verify(invertedCache, times(1)).put(1L, USER_1, 0L);
    }

    /**
     * A null key is not rejected. It is passed through, so the inverted side is asked to store 1L
     * mapped to null.
     */
    @Test
    public void testPutNullKey() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        cache.put(null, 1L);
        verify(mtCache, times(1)).put(null, 1L, 0L);
        verify(invertedCache, times(1)).put(1L, null, 0L);
    }

    /**
     * A null value is passed through in the same way and becomes the key of the inverted put.
     */
    @Test
    public void testPutNullValue() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        cache.put(USER_1, null);
        verify(mtCache, times(1)).put(USER_1, null, 0L);
        verify(invertedCache, times(1)).put(null, USER_1, 0L);
    }

    /**
     * With a null map neither side's two-argument putAll is called. anyLong lets the check match
     * whatever second argument would have been passed.
     */
    @Test
    public void testPutAllNull() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        cache.putAll(null);
        verify(mtCache, times(0)).putAll(any(), anyLong());
        verify(invertedCache, times(0)).putAll(any(), anyLong());
    }

    /**
     * An empty map is treated like null: neither side is written.
     */
    @Test
    public void testPutAllEmptyCollection() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        cache.putAll(Map.of());
        verify(mtCache, times(0)).putAll(any(), anyLong());
        verify(invertedCache, times(0)).putAll(any(), anyLong());
    }

    /**
     * Each side gets one putAll with 0L. The inverted map is the forward map with its entries
     * swapped, so {USER_1=1L, USER_2=2L} becomes {1L=USER_1, 2L=USER_2}.
     */
    @Test
    public void testPutAll() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        cache.putAll(Map.of(USER_1, 1L, USER_2, 2L));
        verify(mtCache, times(1)).putAll(Map.of(USER_1, 1L, USER_2, 2L), 0L);
        verify(invertedCache, times(1)).putAll(Map.of(1L, USER_1, 2L, USER_2), 0L);
    }

    @Test
    public void testInvalidateAll() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        cache.invalidateAll();
        verify(mtCache, times(1)).invalidateAll();
        // Both sides are cleared, so no lookup by value finds a pair the forward side dropped.
        verify(invertedCache, times(1)).invalidateAll();
    }

    /**
     * invalidate first reads the forward value for the key, because that value (1L) is the key to
     * drop from the inverted side. Both sides are then invalidated and the method reports true.
     */
    @Test
    public void testInvalidateOneExist() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        // Builder calls can come in any order, so key, value and foundInCache may be set after one
        // another in whatever order is convenient.
        when(mtCache.getValue(USER_1)).thenReturn(CacheRecord.<String, Long>builder().value(Optional.of(1L)).foundInCache(true).key(USER_1).build());
        boolean res = cache.invalidate(USER_1);
        verify(mtCache, times(1)).invalidate(USER_1);
        verify(invertedCache, times(1)).invalidate(1L);
        assertTrue(res);
    }

    /**
     * When the forward lookup finds nothing, neither side's invalidate is called and the method
     * returns false.
     */
    @Test
    public void testInvalidateOneNotExist() {
        LazyMTCacheImpl<String, Long> mtCache = mock(LazyMTCacheImpl.class);
        LazyMTCacheImpl<Long, String> invertedCache = mock(LazyMTCacheImpl.class);
        BiDirectionalLazyMTCacheImpl<String, Long> cache = getBiDirectionalCache(mtCache, invertedCache);
        when(mtCache.getValue(USER_1)).thenReturn(CacheRecord.<String, Long>builder().value(Optional.empty()).key(USER_1).foundInCache(false).build());
        boolean res = cache.invalidate(USER_1);
        verify(mtCache, times(0)).invalidate(any());
        verify(invertedCache, times(0)).invalidate(any());
        assertFalse(res);
    }

    /**
     * The same fetch builder and the same convert builder are each passed twice. The test passes
     * as long as construction does not throw, and it asserts nothing about the built cache.
     */
    @Test
    public void testConstructorDoesntThrow() {
        // just test we can call the constructor without throwing
        new BiDirectionalLazyMTCacheImpl(
                "redis://localhost:1234", "password=123;mode=cluster",
                getDefaultFetchFunctionBuilder(),
                getDefaultFetchFunctionBuilder(),
                getStringConvertFunctionBuilder(),
                getStringConvertFunctionBuilder(),
                () -> "tenantId", "jfac", "users");
    }

    /**
     * The two-argument constructor takes the forward cache first and the inverted cache second,
     * which is the order the verifications in each test depend on.
     */
    private BiDirectionalLazyMTCacheImpl<String, Long> getBiDirectionalCache(LazyMTCacheImpl<String, Long> mtCache, LazyMTCacheImpl<Long, String> invertedCache) {
        return new BiDirectionalLazyMTCacheImpl<>(mtCache, invertedCache);
    }

    /**
     * Optional.ofNullable turns a null value into an empty Optional, so getCacheValue(USER_2,
     * null, false) equals a record built directly with Optional.empty().
     */
    private CacheRecord<String, Long> getCacheValue(String key, Long value, boolean foundInCache) {
        return CacheRecord.<String, Long>builder().key(key).value(Optional.ofNullable(value)).foundInCache(foundInCache).build();
    }

    /**
     * The Long argument becomes the record's key and the String becomes its value, which matches
     * how the inverted cache stores the pair.
     */
    private CacheRecord<Long, String> getCacheInvertedValue(Long value, String key, boolean foundInCache) {
        return CacheRecord.<Long, String>builder().key(value).value(Optional.ofNullable(key)).foundInCache(foundInCache).build();
    }

    private Map<String, Optional<Long>> getMappedKeyOptionalValue(List<String> keys, List<Long> values) {
        assertEquals(keys.size(), values.size());
        HashMap<String, Optional<Long>> returnMap = new HashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            Optional<Long> val = (values.get(i) == 0) ? Optional.empty() : Optional.of(values.get(i));
            returnMap.put(keys.get(i), val);
        }
        return returnMap;
    }

    private Map<Long, Optional<String>> getInvertedMappedKeyOptionalValue(List<Long> keys, List<String> values) {
        assertEquals(keys.size(), values.size());
        HashMap<Long, Optional<String>> returnMap = new HashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            Optional<String> val = (values.get(i).length() == 0) ? Optional.empty() : Optional.of(values.get(i));
            returnMap.put(keys.get(i), val);
        }
        return returnMap;
    }

    /**
     * Builds {values[i]=keys[i]} for the reversed map the inverted side should receive, for
     * example ([1L], [USER_1]) gives {1L=USER_1}. A size mismatch fails the assertion before the
     * loop runs.
     */
    private Map<Long, String> getMappedValueKey(List<Long> values, List<String> keys) {
        assertEquals(keys.size(), values.size());
        HashMap<Long, String> returnMap = new HashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            returnMap.put(values.get(i), keys.get(i));
        }
        return returnMap;
    }

    /**
     * Builds the map the forward side should receive when inverted lookups are mirrored back, for
     * example ([USER_1], [1L]) gives {USER_1=1L}. The sizes are asserted equal first.
     */
    private Map<String, Long> getInvertedMappedValueKey(List<String> values, List<Long> keys) {
        assertEquals(keys.size(), values.size());
        HashMap<String, Long> returnMap = new HashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            returnMap.put(values.get(i), keys.get(i));
        }
        return returnMap;
    }
}
