/*
 * Tests for LazyMTCacheImpl, a cache that stores string-converted values under tenant-scoped keys
 * and, on a miss, fills them from caller-supplied fetch functions. Constructor tests pass a
 * connection string and parameters and expect validation errors. The other tests wrap a Mockito
 * mock CacheClient, stub the prefixed string keys the cache should ask for, then check the
 * returned CacheRecords or the calls made on the client. The tenant part of each key comes from
 * the current thread name, so setup must rename the thread and clear the static mtCache field in
 * MTCacheBuilder before each test. Helpers at the end sort records into cache hits, fetched values
 * and values not found.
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
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.CacheRecord;
import org.jalrenor.common.cache.models.FetchFunctions;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Every test builds its own cache over a fresh mock, so no client state carries from one test to
 * the next; only the thread name and the reset static field are shared.
 */
public class LazyMTCacheImplTest {

    /**
     * Matches the thread name set in setup, which getTenantIdSupplier reads back as the tenant id.
     */
    private static final String TENANT_A_ID = "tenant_a";

    /**
     * Each key holds a number after '|', which getOrdinal splits out to make the fetched value, so
     * "user|3" fetches 3.
     */
    private static final String USER_1 = "user|1";
    private static final String USER_2 = "user|2";

    private static final String USER_3 = "user|3";
    private static final String USER_4 = "user|4";
    private static final String USER_5 = "user|5";

    /**
     * Service and cache names form the middle parts of every expected key, after the tenant and
     * before the caller's key.
     */
    private static final String SERVICE_NAME = "jfac";
    private static final String CACHE_NAME = "users";
    /**
     * The key prefix is tenant, then service name, then cache name, each followed by a colon. For
     * example, USER_1 is stored as "tenant_a:jfac:users:user|1".
     */
    private static final String TENANT_A_PREFIX = TENANT_A_ID + ":" + SERVICE_NAME + ":" + CACHE_NAME + ":";

    /**
     * TestNG runs this before every test method, so each test sees the same tenant and no cache
     * left over from earlier tests.
     */
    @BeforeMethod
    public void setup() throws NoSuchFieldException, IllegalAccessException {
        // Every expected cache key starts with "tenant_a:jfac:users:", built from this thread name by
        // the tenant supplier.
        Thread.currentThread().setName(TENANT_A_ID);
        // Reset the shared cache instance so each test starts clean
        Field instance = MTCacheBuilder.class.getDeclaredField("mtCache");
        // setAccessible lets the reflective write through whatever access the field is declared
        // with.
        instance.setAccessible(true);
        // A null target works only for a static field; the write sets that shared instance back to
        // null.
        instance.set(null, null);
    }

    /**
     * The constructor tests pass a connection string and a parameter string instead of a client,
     * so they exercise the parsing and validation of both.
     */
    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "connection string cannot be null or empty")
    public void testConstructorEmptyAddress(){
        // The address is empty while the parameters are well formed, so the empty address is the
        // check that fails.
        new LazyMTCacheImpl<>("", "password=123",
                getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    /**
     * Here the address is present and the parameter string is empty, and the expected message is
     * the one about empty parameters.
     */
    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "parameters for connection string cannot be null or empty")
    public void testConstructorNoParams(){
        new LazyMTCacheImpl<>("memcached://localhost:123", "",
                getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    /**
     * Parameters are "name=value" pairs separated by ';' (as in "password=123;mode=cluster"); a
     * list without "password" is rejected with a message naming that parameter.
     */
    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "Parameter 'password' is not defined")
    public void testConstructorParamsMissingPassword(){
        new LazyMTCacheImpl<>("redis://localhost:123", "type=Cache",
                getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "parameters for connection string cannot be null or empty")
    public void testConstructorEmptyParams(){
        // Same empty-parameter message as the memcached case, this time with a redis address.
        new LazyMTCacheImpl<>("redis://localhost:123", "",
                getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "host and port are not in a valid format host:port")
    public void testConstructorNoPort(){
        // The address ends in a colon with no port; the expected message is the host:port format
        // one rather than the regex one.
        new LazyMTCacheImpl<>("redis://localhost:", "password=123;mode=cluster",
                getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "cannot parse connection string, please match regex: .*")
    public void testConstructorNoHost(){
        // No host before the colon; the regex itself is part of the message, so the test matches
        // it with ".*" instead of spelling it out.
        new LazyMTCacheImpl<>(":555", "password=123",
                getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "cannot parse connection string, please match regex: .*")
    public void testConstructorInvalidPort(){
        // A non-numeric port fails the same regex check as a missing host.
        new LazyMTCacheImpl<>("localhost:abc", "password=123",
                getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "cannot parse connection string, please match regex: .*")
    public void testConstructorInvalidAddress(){
        // Three colon-separated parts fail the regex as well.
        new LazyMTCacheImpl<>("localhost:123:wtf", "password=123",
                getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }
    @Test(expectedExceptions = NullPointerException.class,
            expectedExceptionsMessageRegExp = "fetch function cannot be null")
    public void testConstructorNullFetchFunction(){
        // Connection string and parameters are valid here, so the null fetch function is what
        // throws, as a NullPointerException carrying the named message.
        new LazyMTCacheImpl<>("localhost:123", "password=123",
                FetchFunctions.builder().fetch(null).fetchMany(a->Map.of()).fetchAll(Map::of).build(),
                getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    @Test(expectedExceptions = NullPointerException.class,
            expectedExceptionsMessageRegExp = "fetchMany function cannot be null")
    public void testConstructorNullFetchManyFunction(){
        // Only fetchMany is null; fetch and fetchAll are set, so the message tells which function
        // was missing.
        new LazyMTCacheImpl<>("localhost:123", "password=123",
                FetchFunctions.builder().fetch(a->null).fetchMany(null).fetchAll(Map::of).build(),
                getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    @Test(expectedExceptions = NullPointerException.class,
            expectedExceptionsMessageRegExp = "fetchAll supplier cannot be null")
    public void testConstructorNullFetchAllFunction(){
        // Only fetchAll is null, so the failure names the supplier.
        new LazyMTCacheImpl<>("localhost:123", "password=123",
                FetchFunctions.builder().fetch(a->null).fetchMany(a->Map.of()).fetchAll(null).build(),
                getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    @Test(expectedExceptions = NullPointerException.class,
            expectedExceptionsMessageRegExp = "keyToStringConverter function cannot be null")
    public void testConstructorNullKeyToStringConverter(){
        // The converter checks mirror the fetch checks: each of the three converters is nulled in
        // turn while the other two are set.
        new LazyMTCacheImpl<>("localhost:123", "password=123",
                getDefaultFetchFunctionBuilder(),
                CacheConverters.builder().keyToStringConverter(null).stringToValueConverter(a->5).valueToStringConverter(a->"a").build(),
                getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    @Test(expectedExceptions = NullPointerException.class,
            expectedExceptionsMessageRegExp = "stringToValueConverter function cannot be null")
    public void testConstructorNullStringToValueConverter(){
        new LazyMTCacheImpl<>("localhost:123", "password=123",
                getDefaultFetchFunctionBuilder(),
                CacheConverters.builder().keyToStringConverter(a->"a").stringToValueConverter(null).valueToStringConverter(a->"a").build(),
                getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    @Test(expectedExceptions = NullPointerException.class,
            expectedExceptionsMessageRegExp = "valueToStringConverter function cannot be null")
    public void testConstructorNullValueToStringConverter(){
        new LazyMTCacheImpl<>("localhost:123", "password=123",
                getDefaultFetchFunctionBuilder(),
                CacheConverters.builder().keyToStringConverter(a->"a").stringToValueConverter(a->5).valueToStringConverter(null).build(),
                getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
    }

    /**
     * Keys go through String.valueOf and values get "test" appended, so putting 3 writes "3test",
     * as testPut verifies. Reading back gives "" for a null string and otherwise parses a long;
     * both fit because the value type is Object.
     */
    private static CacheConverters<Object, Object> getDefaultConvertFunctionBuilder() {
        return CacheConverters.builder().keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> i + "test").stringToValueConverter(s -> {
                    if (s == null) {
                        return "";
                    }
                    return Long.parseLong(s);
                }).build();
    }

    @Test
    public void testValueFromCache(){
        // The mock client answers only the calls stubbed below; any other String call returns
        // null, which the cache treats as a miss.
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                FetchFunctions.<String,Long>builder().fetch(Long::valueOf).
                        fetchMany(a->Map.of()).fetchAll(Map::of).build(),
                CacheConverters.<String,Long>builder().keyToStringConverter(String::valueOf).
                        valueToStringConverter(i->Long.toString(i)).stringToValueConverter(Long::parseLong).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // The cache asks the client for the full prefixed key, "tenant_a:jfac:users:user|1", so
        // the stub must use that form.
        Mockito.when(clientMock.get(TENANT_A_PREFIX + USER_1)).thenReturn("1");
        Mockito.when(clientMock.get(TENANT_A_PREFIX + USER_2)).thenReturn("2");
        // Both keys are hits, so the values come from Long::parseLong on "1" and "2" and not from
        // the fetch function.
        Optional<Long> result1 = cache.getValue(USER_1).value();
        Optional<Long> result2 = cache.getValue(USER_2).value();
        Assert.assertTrue(result1.isPresent());
        Assert.assertEquals(result1.get(), 1L);
        Assert.assertTrue(result2.isPresent());
        Assert.assertEquals(result2.get(), 2L);
    }

    @Test
    public void testValueMissFromCacheFoundInDB(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                FetchFunctions.<String,Long>builder().fetch(a->1L).
                        fetchMany(a-> Map.of()).fetchAll(Map::of).build(),
                CacheConverters.<String,Long>builder().keyToStringConverter(String::valueOf).
                        valueToStringConverter(i->Long.toString(i)).stringToValueConverter(Long::parseLong).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // The cache looks up the prefixed key, which this stub does not cover; the unstubbed
        // lookup returns null, the read misses, and fetch supplies 1.
        Mockito.when(clientMock.get(USER_1)).thenReturn(null);
        Optional<Long> result1 = cache.getValue(USER_1).value();
        Assert.assertTrue(result1.isPresent());
        Assert.assertEquals(result1.get(), 1L);
    }

    @Test
    public void testValueMissFromCacheMissFromDB(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                FetchFunctions.<String,Long>builder().fetch(a->null).
                        fetchMany(a->Map.of()).fetchAll(Map::of).build(),
                CacheConverters.<String,Long>builder().keyToStringConverter(String::valueOf).
                        valueToStringConverter(i->Long.toString(i)).stringToValueConverter(Long::parseLong).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        Mockito.when(clientMock.get(USER_1)).thenReturn(null);
        // A miss that fetch cannot fill gives an empty Optional rather than an exception.
        Optional<Long> result1 = cache.getValue(USER_1).value();
        Assert.assertTrue(result1.isEmpty());
    }

    @Test
    public void testValueNullParam(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                FetchFunctions.<String,Long>builder().fetch(a->null).
                        fetchMany(a-> Map.of()).fetchAll(Map::of).build(),
                CacheConverters.<String,Long>builder().keyToStringConverter(String::valueOf).
                        valueToStringConverter(i->Long.toString(i)).stringToValueConverter(Long::parseLong).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // A null key returns a record with an empty value and no exception, unlike the empty
        // string below.
        Optional<Long> result1 = cache.getValue(null).value();
        Assert.assertTrue(result1.isEmpty());
    }

    /**
     * An empty string key is rejected while converting the key; the assertions after the call
     * never run because the exception ends the test.
     */
    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "Can't convert key to string with the given conversion function. .*")
    public void testValueEmptyStringParam(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                FetchFunctions.<String,Long>builder().fetch(a->null).
                        fetchMany(a-> Map.of()).fetchAll(Map::of).build(),
                CacheConverters.<String,Long>builder().keyToStringConverter(String::valueOf).
                        valueToStringConverter(i->Long.toString(i)).stringToValueConverter(Long::parseLong).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        Optional<Long> result1 = cache.getValue("").value();
        Assert.assertTrue(result1.isEmpty());
    }

    /**
     * Identity converters for String keys and values, so cached and fetched strings come back
     * unchanged.
     */
    public static CacheConverters<String, String> getStringConvertFunctionBuilder() {
        return CacheConverters.<String,String>builder().keyToStringConverter(String::valueOf)
                .valueToStringConverter(String::valueOf).stringToValueConverter(String::valueOf).build();
    }

   @Test
   public void testGetValuesAllNotFetched(){
       CacheClient clientMock = Mockito.mock(CacheClient.class);
       LazyMTCacheImpl<String, String> cache =
               new LazyMTCacheImpl<>( clientMock,
                FetchFunctions.<String,String>builder().fetch(Object::toString).
                        fetchMany(a->null).fetchAll(Map::of).build(),
                       getStringConvertFunctionBuilder(),
                       getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
       // Mockito matches arguments with equals, and a Set equals only another Set, so this stub
       // fires only when the cache sends its bulk lookup as a set of the three prefixed keys.
       Mockito.when(clientMock.get(Set.of(TENANT_A_PREFIX + "user|1",TENANT_A_PREFIX + "user|2",TENANT_A_PREFIX + "user|3"))).thenReturn(Map.of(TENANT_A_PREFIX + "user|1", "user|1",
               TENANT_A_PREFIX + "user|2", "user|2", TENANT_A_PREFIX + "user|3", "user|3"));
         // Three keys, all hits, give exactly three records.
         Collection<CacheRecord<String, String>> res = cache.getValues(List.of("user|1","user|2","user|3"));
         Assert.assertEquals(res.size(),3);
   }

    /**
     * Fetch gives 0 for any key, and fetchMany returns null.
     */
    private static FetchFunctions<String, Long> getDefaultStringToLongFetchFunction() {
        return FetchFunctions.<String, Long>builder().fetch(a -> 0L).fetchMany(a -> null).fetchAll(Map::of).build();
    }

    /**
     * Same converters as the Object default but typed to Long, with null read back as 0 instead of
     * "".
     */
    private static CacheConverters<String, Long> getDefaultStringToLongConvertFunction() {
        return CacheConverters.<String,Long>builder().keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> i + "test").stringToValueConverter(s -> {
                    if (s == null) {
                        return 0L;
                    }
                    return Long.parseLong(s);
                }).build();
    }

    /**
     * Makes fetched values from the keys themselves: StringUtils.split on '|' gives ["user", "3"]
     * for "user|3", and the second part becomes 3L.
     */
    private Map<String, Long> getOrdinal(List<String> letters){
       Map<String, Long> ordinals = new HashMap<>();
       for (String letter : letters) {
           String[] parts = StringUtils.split(letter, '|');
           ordinals.put(letter, Long.valueOf(parts[1]));
       }
       return ordinals;
    }

   @Test
   public void testGetValues() {
       CacheClient clientMock = Mockito.mock(CacheClient.class);
       LazyMTCacheImpl<String, Long> cache = new LazyMTCacheImpl<>(clientMock,
               FetchFunctions.<String, Long>builder().fetch(a -> null).fetchMany(this::getOrdinal).fetchAll(Map::of).build(),
               CacheConverters.<String, Long>builder().keyToStringConverter(String::valueOf).valueToStringConverter(i -> Long.toString(i))
                       .stringToValueConverter(s -> {if (StringUtils.isBlank(s)) {
                           return 0L;
                       }
                           return Long.parseLong(s);
                       }).build(),
                       getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

       // The client returns "" for user|3 and user|5, and those two become the misses handed to
       // fetchMany.
       Mockito.when(clientMock.get(Set.of(TENANT_A_PREFIX + "user|1", TENANT_A_PREFIX + "user|2", TENANT_A_PREFIX + "user|3", TENANT_A_PREFIX + "user|4", TENANT_A_PREFIX + "user|5")))
               .thenReturn(Map.of(TENANT_A_PREFIX + "user|1", "1", TENANT_A_PREFIX + "user|2", "2",  TENANT_A_PREFIX + "user|3", "", TENANT_A_PREFIX + "user|4", "4",  TENANT_A_PREFIX + "user|5", "" ));
       Collection<CacheRecord<String, Long>> result1 = cache.getValues(List.of(USER_1, USER_2, USER_3, USER_4, USER_5));
       // Only the two fetched entries are written back, in one bulk call, with prefixed keys and
       // values turned back to strings ("3", "5"), and 0L as the second argument.
       Mockito.verify(clientMock, Mockito.times(1)).set(Map.of(TENANT_A_PREFIX + "user|3", "3", TENANT_A_PREFIX + "user|5", "5"), 0L);
       Assert.assertEquals(result1.size(), 5);
        // Hits keep foundInCache true, while fetched values report false even though they are
        // present.
        var cacheRecords = Set.of(
                CacheRecord.<String, Long>builder().key(USER_1).value(Optional.of(1L)).foundInCache(true).build(),
                CacheRecord.<String, Long>builder().key(USER_2).value(Optional.of(2L)).foundInCache(true).build(),
                CacheRecord.<String, Long>builder().key(USER_3).value(Optional.of(3L)).foundInCache(false).build(),
                CacheRecord.<String, Long>builder().key(USER_4).value(Optional.of(4L)).foundInCache(true).build(),
                CacheRecord.<String, Long>builder().key(USER_5).value(Optional.of(5L)).foundInCache(false).build()
        );
        // The result is compared as a set, so the order of records is not asserted.
        Assert.assertEquals(new HashSet<>(result1), cacheRecords);
   }

    @Test
    public void testGetValuesMissFromDB(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                FetchFunctions.<String,Long>builder().fetch(a->null).
                        fetchMany(a->Map.of()).fetchAll(Map::of).build(),
                CacheConverters.<String,Long>builder().keyToStringConverter(String::valueOf).
                        valueToStringConverter(i->Long.toString(i)).stringToValueConverter(s-> {
                        if(StringUtils.isBlank(s)) {
                            return 0L;
                        } return Long.parseLong(s);}).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        Mockito.when(clientMock.get(Set.of(TENANT_A_PREFIX + "user|1",TENANT_A_PREFIX + "user|2",TENANT_A_PREFIX + "user|3",TENANT_A_PREFIX + "user|4"))).
                thenReturn(Map.of(TENANT_A_PREFIX + "user|1", "1", TENANT_A_PREFIX + "user|2", "2", TENANT_A_PREFIX + "user|3", "",
                        TENANT_A_PREFIX + "user|4", "4"));
        Collection<CacheRecord<String, Long>> result1 = cache.getValues(List.of(USER_1,USER_2, USER_3, USER_4));
        // The bulk write still happens once even with nothing fetched, and it is given an empty
        // map.
        Mockito.verify(clientMock, Mockito.times(1)).set(Map.of(), 0L);
        Assert.assertEquals(result1.size(), 4);
        var cacheRecords = Set.of(
                CacheRecord.<String, Long>builder().key(USER_1).value(Optional.of(1L)).foundInCache(true).build(),
                CacheRecord.<String, Long>builder().key(USER_2).value(Optional.of(2L)).foundInCache(true).build(),
                CacheRecord.<String, Long>builder().key(USER_3).value(Optional.empty()).foundInCache(false).build(),
                CacheRecord.<String, Long>builder().key(USER_4).value(Optional.of(4L)).foundInCache(true).build()
        );
        Assert.assertEquals(new HashSet<>(result1), cacheRecords);
    }

    @Test
    public void testGetValuesRepeatedKey() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, String> cache = new LazyMTCacheImpl<>(clientMock,
                FetchFunctions.<String, String>builder().fetch(a -> null).fetchMany(keys -> Map.of()).fetchAll(Map::of).build(),
                getStringConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // The stub covers a one-key set, so it matches only if the duplicate is collapsed before
        // the client is called.
        Mockito.when(clientMock.get(Set.of(TENANT_A_PREFIX + USER_1))).thenReturn(Map.of(TENANT_A_PREFIX + USER_1, "1"));
        // A key asked for twice is looked up once and gives one record.
        Assert.assertEquals(cache.getValues(List.of(USER_1, USER_1)),
                List.of(CacheRecord.<String, String>builder().key(USER_1).value(Optional.of("1")).foundInCache(true).build()));
    }

    @Test
    public void testGetValuesFetchedNullValue() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        // HashMap is used because Map.of rejects null values; the fetch result maps USER_1 to
        // null.
        Map<String, String> fetched = new HashMap<>();
        fetched.put(USER_1, null);
        LazyMTCacheImpl<String, String> cache = new LazyMTCacheImpl<>(clientMock,
                FetchFunctions.<String, String>builder().fetch(a -> null).fetchMany(keys -> fetched).fetchAll(Map::of).build(),
                getStringConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        Map<String, String> miss = new HashMap<>();
        // The client reports the key with a null value, which the cache treats as a miss.
        miss.put(TENANT_A_PREFIX + USER_1, null);
        Mockito.when(clientMock.get(Set.of(TENANT_A_PREFIX + USER_1))).thenReturn(miss);
        // A null the fetch returns is not cached and comes back as an empty miss.
        Assert.assertEquals(cache.getValues(List.of(USER_1)),
                List.of(CacheRecord.<String, String>builder().key(USER_1).value(Optional.empty()).foundInCache(false).build()));
        // The write-back receives an empty map, showing the null fetched value was not stored.
        Mockito.verify(clientMock).set(Map.of(), 0L);
    }

    @Test
    public void testGetValuesNullParam(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                        getDefaultStringToLongFetchFunction(),
                        CacheConverters.<String,Long>builder().keyToStringConverter(String::valueOf).
                                valueToStringConverter(i->Long.toString(i)).stringToValueConverter(s-> {
                            if(s == null) {
                                return 0L;
                            } return Long.parseLong(s);}).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        Collection<CacheRecord<String, Long>> result1 = cache.getValues(null);
        Assert.assertTrue(result1.isEmpty());
    }

    @Test
    public void testGetValuesEmptyCollectionParam(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                        getDefaultStringToLongFetchFunction(),
                        CacheConverters.<String,Long>builder().keyToStringConverter(String::valueOf).
                                valueToStringConverter(i->Long.toString(i)).stringToValueConverter(s-> {
                            if(s == null) {
                                return 0L;
                            } return Long.parseLong(s);}).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // An empty list also returns an empty result.
        Collection<CacheRecord<String, Long>> result1 = cache.getValues(List.of());
        Assert.assertTrue(result1.isEmpty());
    }

    /**
     * Returns the constant "key" for any String and throws IllegalArgumentException with "invalid
     * type" for any other type; tests use it as either the key or the value converter.
     */
    private static Function<Object, String> throwIfNotString() {
        return key -> {
            if (key instanceof String) {
                return "key";
            }
            throw new IllegalArgumentException("invalid type");
        };
    }

    @Test
    public void testPut() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock,
                        getDefaultFetchFunctionBuilder(),
                        getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // put writes each entry with its own single-key set call.
        cache.put(USER_1, 3);
        cache.put(USER_2, 13);
        // The written key is tenant-prefixed and the value is 3 converted to "3test"; the last
        // argument is 0L.
        Mockito.verify(clientMock, Mockito.times(1)).set(TENANT_A_PREFIX + "user|1", "3test", 0L);
        Mockito.verify(clientMock, Mockito.times(1)).set(TENANT_A_PREFIX + "user|2", "13test", 0L);
    }

    @Test
    public void testPutNullKey() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock,
                        getDefaultFetchFunctionBuilder(),
                        getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // A null key writes nothing: no set call of any shape reaches the client.
        cache.put(null, 3);
        Mockito.verify(clientMock, Mockito.times(0)).set(Mockito.any(), Mockito.any(),
                Mockito.anyLong());
    }

    @Test
    public void testPutNullValue() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock,
                        getDefaultFetchFunctionBuilder(),
                        getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // A null value is skipped the same way as a null key.
        cache.put(1, null);
        Mockito.verify(clientMock, Mockito.times(0)).set(Mockito.any(), Mockito.any(),
                Mockito.anyLong());
    }

    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "invalid type")
    public void testPutWithInvalidKeyConversion() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        // The key 1 is an Integer, so the key converter throws, and put lets the exception out
        // unchanged, message included.
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock,
                        getDefaultFetchFunctionBuilder(),
                        CacheConverters.<Object, Object>builder()
                                // Throws IllegalArgumentException when the key is not a string
                                .keyToStringConverter(throwIfNotString())
                                .valueToStringConverter(String::valueOf).
                                stringToValueConverter(Long::parseLong).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // The value is a String here, so only the key conversion can throw.
        cache.put(1, "someString");
    }

    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "invalid type")
    public void testPutWithInvalidValueConversion() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock,
                        getDefaultFetchFunctionBuilder(),
                        CacheConverters.<Object, Object>builder()
                                .keyToStringConverter(String::valueOf)
                                // Throws IllegalArgumentException when the value is not a string
                                .valueToStringConverter(throwIfNotString()).
                                stringToValueConverter(Long::parseLong).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // The key is a String, so the value 3, an Integer, is what the converter rejects.
        cache.put("someString", 3);
    }

    @Test
    public void testPutAll() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock,
                        getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // An anonymous HashMap subclass with an instance initializer; Map.equals compares entries
        // only, so the subclass still matches the verified map.
        Map<Object, Object> entries = new HashMap<>() {{
            put(USER_1, 1);
            put(USER_2, 2);
        }};
        Map<String, String> inputStrings = Map.of(TENANT_A_PREFIX + "user|2", "2test", TENANT_A_PREFIX + USER_1, "1test");

        // putAll converts every entry and sends them all in one bulk set call instead of one call
        // per entry.
        cache.putAll(entries);
        Mockito.verify(clientMock, Mockito.times(1)).set(inputStrings, 0L);
    }

    @Test
    public void testPutAllOneValue() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock,
                        getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        Map<Object, Object> entries = new HashMap<>() {{
            put(USER_1, 1);
        }};
        Map<String, String> inputStrings = Map.of(TENANT_A_PREFIX + USER_1, "1test");

        // Even a single entry goes through the bulk map call, not the single-key one.
        cache.putAll(entries);
        Mockito.verify(clientMock, Mockito.times(1)).set(inputStrings, 0L);
    }

    @Test
    public void testPutAllEmpty() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock,
                        getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // An anonymous empty HashMap subclass; an empty map leads to no bulk call at all.
        Map<Object, Object> entries = new HashMap<>() {};

        cache.putAll(entries);
        Mockito.verify(clientMock, Mockito.times(0)).set(Mockito.any(), Mockito.anyLong());
    }

    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "invalid type")
    public void testPutAllInvalidKeys() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock,
                        getDefaultFetchFunctionBuilder(),
                        CacheConverters.<Object, Object>builder()
                                // Throws IllegalArgumentException when the key is not a string
                                .keyToStringConverter(throwIfNotString())
                                .valueToStringConverter(String::valueOf).
                                stringToValueConverter(Long::parseLong).build(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // Integer keys 2 and 3 both fail key conversion; the first one converted throws and ends
        // the call.
        Map<Object, Object> entries = new HashMap<>() {{
            put(2, "value");
            put(3, "value2");
        }};

        cache.putAll(entries);
    }

    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "invalid type")
    public void testPutAllInvalidValues() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock, getDefaultFetchFunctionBuilder(),
                        CacheConverters.<Object, Object>builder().
                                keyToStringConverter(String::valueOf)
                                // Throws IllegalArgumentException when the value is not a string
                                .valueToStringConverter(throwIfNotString()).
                                stringToValueConverter(Long::parseLong).build(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // String keys convert, but the Integer values fail in the value converter.
        Map<Object, Object> entries = new HashMap<>() {{
            put("1", 1);
            put("2", 2);
        }};

        cache.putAll(entries);
    }

    @Test
    public void testPutAllNull() {
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<Object, Object> cache =
                new LazyMTCacheImpl<>(clientMock,
                        getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // A null map writes nothing and does not throw.
        cache.putAll(null);
        Mockito.verify(clientMock, Mockito.times(0)).set(Mockito.any(), Mockito.anyLong());
    }

    @Test
    public void testInvalidateKeyNullParam(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                        getDefaultStringToLongFetchFunction(),
                        getDefaultStringToLongConvertFunction(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // A null key gives false without reaching the client.
        Assert.assertFalse(cache.invalidate(null));
    }

    @Test
    public void testInvalidateKeySuccess(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                        getDefaultStringToLongFetchFunction(),
                        getDefaultStringToLongConvertFunction(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // invalidate prefixes the key before calling the client and returns the client's answer.
        Mockito.when(clientMock.invalidate(TENANT_A_PREFIX + "user|1")).thenReturn(true);
        Assert.assertTrue(cache.invalidate("user|1"));
    }

    @Test
    public void testInvalidateKeyFailure(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                        getDefaultStringToLongFetchFunction(),
                        getDefaultStringToLongConvertFunction(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // This stub covers the bare key, but the cache sends the prefixed one; an unstubbed
        // boolean method on a mock returns false, so the result is false in either case.
        Mockito.when(clientMock.invalidate("user|1")).thenReturn(false);
        Assert.assertFalse(cache.invalidate("user|1"));
    }

    @Test
    public void testInvalidateAllForTenantNoKeysFound(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                        getDefaultStringToLongFetchFunction(),
                        getDefaultStringToLongConvertFunction(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        Thread.currentThread().setName(TENANT_A_ID);
        // invalidateAll does not remove keys one at a time; the per-key invalidate is never
        // called.
        cache.invalidateAll();
        Mockito.verify(clientMock, Mockito.times(0)).invalidate(Mockito.any());
    }

   @Test
   public void testInvalidateAllForTenant(){
       CacheClient clientMock = Mockito.mock(CacheClient.class);
       LazyMTCacheImpl<String, Long> cache =
               new LazyMTCacheImpl<>( clientMock,
               getDefaultStringToLongFetchFunction(),
                getDefaultStringToLongConvertFunction(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
       Thread.currentThread().setName(TENANT_A_ID);
       cache.invalidateAll();
       // invalidateAll clears the tenant's entries by prefix, "tenant_a:jfac:users:", rather than
       // key by key.
       Mockito.verify(clientMock, Mockito.times(1)).invalidateAllWithPrefix(TENANT_A_PREFIX);
   }

    /**
     * Fetch gives "a" for any key, fetchMany returns null and fetchAll an empty map; the put and
     * putAll tests never read, so these values are not checked.
     */
    public static FetchFunctions<Object, Object> getDefaultFetchFunctionBuilder() {
        return FetchFunctions.builder().fetch(a -> "a").
                fetchMany(a->null).fetchAll(Map::of).build();
    }

    /**
     * Maps each key to itself, so fetched values equal their keys, the same shape getCacheKeyValue
     * expects.
     */
    private Map<String, String> getDefaultFetchMany(List<String> data){
        Map<String, String> ret = new HashMap<>();
        for(String s: data){
            ret.put(s,s);
        }
        return ret;
    }

    /**
     * Leaves out the key at index 0 and maps the rest to themselves, so exactly one miss stays
     * unfilled whenever at least one key is passed.
     */
    private Map<String, String> getMissingFetchMany(List<String> data){
        Map<String, String> ret = new HashMap<>();
        for(int i=0; i<data.size(); i++){
            if(i!=0) {
                ret.put(data.get(i), data.get(i));
            }
        }
        return ret;
    }

    @Test
    public void testgetValueFoundInCache(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                        getDefaultStringToLongFetchFunction(),
                        getDefaultStringToLongConvertFunction(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // A hit keeps the caller's key, parses "1" to 1 and marks the record as found in cache.
        Mockito.when(clientMock.get(TENANT_A_PREFIX + "user|1")).thenReturn("1");
        CacheRecord<String, Long> res = cache.getValue("user|1");
        Assert.assertEquals(res.key(), "user|1");
        Assert.assertTrue(res.value().isPresent());
        Assert.assertEquals(res.value().get(), 1L);
        Assert.assertTrue(res.foundInCache());
    }

    @Test
    public void testgetValueNotFoundInCacheFetched(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                        getDefaultStringToLongFetchFunction(),
                        getDefaultStringToLongConvertFunction(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);

        // Nothing is stubbed, so the lookup misses and fetch gives 0; the value is present but
        // foundInCache is false.
        CacheRecord<String, Long> res = cache.getValue("user|1");
        Assert.assertEquals(res.key(), "user|1");
        Assert.assertTrue(res.value().isPresent());
        Assert.assertEquals(res.value().get(), 0L);
        Assert.assertFalse(res.foundInCache());

    }

    @Test
    public void testgetValueNotFoundInCacheAndNotFetched(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                        FetchFunctions.<String, Long>builder().fetch(a -> null).fetchMany(a -> null).fetchAll(Map::of).build(),
                        getDefaultStringToLongConvertFunction(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // A miss that fetch cannot fill still returns a record holding the key, with an empty
        // value and foundInCache false.
        CacheRecord<String, Long> res = cache.getValue("user|1");
        Assert.assertEquals(res.key(), "user|1");
        Assert.assertFalse(res.value().isPresent());
        Assert.assertFalse(res.foundInCache());
    }

    @Test
    public void testgetValueNullKey(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, Long> cache =
                new LazyMTCacheImpl<>( clientMock,
                        FetchFunctions.<String, Long>builder().fetch(a -> null).fetchMany(a -> null).fetchAll(Map::of).build(),
                        getDefaultStringToLongConvertFunction(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // A null key returns a record whose key is null rather than a null record.
        CacheRecord<String, Long> res = cache.getValue(null);
        Assert.assertNull(res.key());
        Assert.assertFalse(res.value().isPresent());
        Assert.assertFalse(res.foundInCache());
    }

    @Test
    public void testgetValuesAllNotFetched(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, String> cache =
                new LazyMTCacheImpl<>( clientMock,
                        FetchFunctions.<String, String>builder().fetch(Object::toString).fetchMany(a -> null).fetchAll(Map::of).build(),
                        getStringConvertFunctionBuilder(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        Mockito.when(clientMock.get(Set.of(TENANT_A_PREFIX + "user|1",TENANT_A_PREFIX + "user|2",TENANT_A_PREFIX + "user|3"))).
                thenReturn(Map.of(TENANT_A_PREFIX + "user|1","user|1",TENANT_A_PREFIX + "user|2","user|2",TENANT_A_PREFIX + "user|3","user|3"));
        // All three are hits, so no record falls in the fetched or not-found groups.
        Collection<CacheRecord<String, String>> res = cache.getValues(List.of("user|1","user|2","user|3"));
        Assert.assertTrue(getFetchedKeyValues(res).isEmpty());
        Assert.assertTrue(getNotFoundKeyValues(res).isEmpty());
        Assert.assertEquals(getCacheRecords(res).size(), 3);
        Assert.assertEquals(new HashSet<>(res), Set.of(
                getCacheKeyValue("user|1", true),
                getCacheKeyValue("user|2", true),
                getCacheKeyValue("user|3", true)
        ));
    }

    @Test
    public void testgetValuesSomeFetched(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, String> cache =
                new LazyMTCacheImpl<>( clientMock,
                        FetchFunctions.<String, String>builder().fetch(Object::toString).fetchMany(this::getDefaultFetchMany).fetchAll(Map::of).build(),
                        getStringConvertFunctionBuilder(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // user|1 is a hit, and the empty strings for user|2 and user|3 count as misses, so
        // fetchMany supplies those two.
        Mockito.when(clientMock.get(Set.of(TENANT_A_PREFIX + "user|1",TENANT_A_PREFIX + "user|2",TENANT_A_PREFIX + "user|3"))).
                thenReturn(Map.of(TENANT_A_PREFIX + "user|1","user|1",TENANT_A_PREFIX + "user|2","",TENANT_A_PREFIX + "user|3",""));
        Collection<CacheRecord<String, String>> res = cache.getValues(List.of("user|1","user|2","user|3"));
        // Two records are present but not from cache, none is empty, and one came from the cache.
        Assert.assertEquals(getFetchedKeyValues(res).size(), 2);
        Assert.assertTrue(getNotFoundKeyValues(res).isEmpty());
        Assert.assertEquals(getCacheRecords(res).size(), 1);
        Assert.assertEquals(new HashSet<>(res), Set.of(
                getCacheKeyValue("user|1", true),
                getCacheKeyValue("user|2", false),
                getCacheKeyValue("user|3", false)
        ));
    }

    @Test
    public void testgetValuesAllFetched(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, String> cache =
                new LazyMTCacheImpl<>( clientMock,
                        FetchFunctions.<String, String>builder().fetch(Object::toString).fetchMany(this::getDefaultFetchMany).fetchAll(Map::of).build(),
                        getStringConvertFunctionBuilder(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // All three cached strings are empty, so every key is fetched and none counts as a hit.
        Mockito.when(clientMock.get(Set.of(TENANT_A_PREFIX + "user|1",TENANT_A_PREFIX + "user|2",TENANT_A_PREFIX + "user|3"))).
                thenReturn(Map.of(TENANT_A_PREFIX + "user|1","",TENANT_A_PREFIX + "user|2","",TENANT_A_PREFIX + "user|3",""));
        Collection<CacheRecord<String, String>> res = cache.getValues(List.of("user|1","user|2","user|3"));
        Assert.assertEquals(getFetchedKeyValues(res).size(), 3);
        Assert.assertTrue(getNotFoundKeyValues(res).isEmpty());
        Assert.assertEquals(getCacheRecords(res).size(), 0);
        Assert.assertEquals(new HashSet<>(res), Set.of(
                getCacheKeyValue("user|1", false),
                getCacheKeyValue("user|2", false),
                getCacheKeyValue("user|3", false)
        ));
    }

    @Test
    public void testGetValuesOneFetchedOneNotFoundAtAll(){
        CacheClient clientMock = Mockito.mock(CacheClient.class);
        LazyMTCacheImpl<String, String> cache =
                new LazyMTCacheImpl<>( clientMock,
                        FetchFunctions.<String, String>builder().fetch(Object::toString).fetchMany(this::getMissingFetchMany).fetchAll(Map::of).build(),
                        getStringConvertFunctionBuilder(),
                        getTenantIdSupplier(), SERVICE_NAME, CACHE_NAME);
        // user|2 and user|3 miss; getMissingFetchMany drops whichever miss it receives first, and
        // the expected records have user|3 dropped and user|2 fetched, so this depends on the
        // order the cache passes misses in.
        Mockito.when(clientMock.get(Set.of(TENANT_A_PREFIX + "user|1",TENANT_A_PREFIX + "user|2",TENANT_A_PREFIX + "user|3"))).
                thenReturn(Map.of(TENANT_A_PREFIX + "user|1","user|1",TENANT_A_PREFIX + "user|2","",TENANT_A_PREFIX + "user|3",""));
        Collection<CacheRecord<String, String>> res = cache.getValues(List.of("user|1","user|2","user|3"));
        Assert.assertEquals(getFetchedKeyValues(res).size(), 1);
        Assert.assertEquals(getNotFoundKeyValues(res).size(), 1);
        Assert.assertEquals(getCacheRecords(res).size(), 1);
        Assert.assertEquals(new HashSet<>(res), Set.of(
                getCacheKeyValue("user|1", true),
                getCacheKeyWithNullValue("user|3"),
                getCacheKeyValue("user|2",false)
        ));
    }

    /**
     * A record counts as fetched when it has a value that did not come from the cache.
     */
    private Collection<CacheRecord<String, String>> getFetchedKeyValues(Collection<CacheRecord<String, String>> keyValues) {
        return keyValues.stream().filter(kv->kv.value().isPresent() && !kv.foundInCache()).collect(
                Collectors.toSet());
    }

    /**
     * A record counts as a cache hit only when it has a value and foundInCache is true.
     */
    private Collection<CacheRecord<String, String>> getCacheRecords(Collection<CacheRecord<String, String>> keyValues) {
        return keyValues.stream().filter(kv->kv.value().isPresent() && kv.foundInCache()).collect(
                Collectors.toSet());
    }

    /**
     * A record counts as not found when its value is empty, whatever its foundInCache flag says.
     */
    private Collection<CacheRecord<String, String>> getNotFoundKeyValues(Collection<CacheRecord<String, String>> keyValues) {
        return keyValues.stream().filter(kv->kv.value().isEmpty()).collect(
                Collectors.toSet());
    }

    private CacheRecord<String, String> getCacheKeyValue(String field, boolean foundInCache) {
        // The value equals the key: String.describeConstable returns an Optional holding the
        // string itself.
        return CacheRecord.<String, String>builder().key(field).value(field.describeConstable()).foundInCache(foundInCache).build();
    }

    private CacheRecord<String, String> getCacheKeyWithNullValue(String field) {
        // The shape a key has after missing in the cache and failing the fetch: empty value,
        // foundInCache false.
        return CacheRecord.<String, String>builder().key(field).value(Optional.empty()).foundInCache(false).build();
    }

    public Supplier<@NonNull Optional<String>> getTenantIdSupplier() {
        // Reads the thread name each time it is called, not when the cache is built, so renaming
        // the thread in setup decides the tenant for every key the cache builds.
        return () -> Thread.currentThread().getName().describeConstable();
    }
}
