package org.jalrenor.common.cache;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.jalrenor.common.cache.clients.memcached.MemcachedCacheClientImpl;
import org.jalrenor.common.cache.clients.redis.RedisCacheClientImpl;
import org.jalrenor.common.cache.clients.redis.RedisClusterCacheClientImpl;
import org.junit.jupiter.api.Assertions;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatcher;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.testng.Assert;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Test;

/**
 * Unit tests for {@link MTCache} and {@link MTCacheImpl}.
 * Verifies multi-tenant cache key scoping and operations like get, set, and invalidate.
 */
public class MTCacheImplTest {

    /**
     * A Mockito mock opened in setup; every tenant-scoped call from cache is checked against it.
     */
    @Mock
    private CacheClient cacheClientMock;
    private AutoCloseable mocks;
    private Supplier<@NonNull Optional<String>> tenantIdProvider;

    private final String testTenant = "tenant-x";
    private final String testServiceType = "jfxyz";
    private final String testCacheName = "users";
    private MTCache cache;

    /**
     * Runs once per suite, so cache and its mock are shared by all tests; per-test state comes
     * from the thread name and from resetting the builder's singleton.
     */
    @BeforeSuite
    void setup() {
        mocks = MockitoAnnotations.openMocks(this);
        tenantIdProvider = getTenantIdSupplier();
        cache = MTCacheBuilder.build(cacheClientMock, tenantIdProvider, "jfxyz");
    }

    @BeforeMethod
    void setupEach() throws NoSuchFieldException, IllegalAccessException {
        // The tenant supplier reads the thread name, so this sets tenant-x as the tenant for the
        // test that follows.
        Thread.currentThread().setName(testTenant); // our tests scope the tenant by the thread name
        // Clears the builder's static mtCache field by reflection so each test starts with no
        // cached singleton instance.
        Field instance = MTCacheBuilder.class.getDeclaredField("mtCache");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @AfterSuite
    void cleanup() throws Exception {
        mocks.close();
    }

    @Test
    public void testGet() {
        String keyToTest = "key-xyz-123";
        // Expected backend keys have the form tenant:service:cacheName:key, for example
        // "tenant-x:jfxyz:users:key-xyz-123".
        String expectedFirstTenantKey = getMTKey(testTenant, testServiceType, keyToTest);
        Mockito.when(cacheClientMock.get(expectedFirstTenantKey)).thenReturn("hello");

        String result = cache.get(keyToTest, testCacheName);

        Assertions.assertEquals("hello", result);
        String secondTenant = "xyz-tenant-id";
        Thread.currentThread().setName(secondTenant); // change tenant scope
        String expectedSecondTenantKey = getMTKey(secondTenant, testServiceType, keyToTest);
        String secondTenantResult = cache.get(keyToTest, testCacheName);
        // The mock has no stub for the second tenant's key, so it returns null; this shows tenants
        // do not see each other's entries.
        Assertions.assertNull(secondTenantResult);

        Mockito.verify(cacheClientMock, Mockito.times(1)).get(expectedFirstTenantKey);
        Mockito.verify(cacheClientMock, Mockito.times(1)).get(expectedSecondTenantKey);
    }

    @Test
    public void testGetKeys() {
        Map<String, String> firstTenantKeyValMap = Map.of("k1", "v1", "k2", "v2", "k3", "v3");
        Map<String, String> firstTenantAwareExpectedKeyValMap = firstTenantKeyValMap.entrySet().stream()
                .collect(Collectors.toMap(e -> getMTKey(testTenant, testServiceType, e.getKey()), Map.Entry::getValue));
        // The matcher compares sizes and contents instead of equality, so the order and collection
        // type passed on do not matter.
        ArgumentMatcher<Collection<String>> matcher = keys -> (keys.size() == firstTenantAwareExpectedKeyValMap.size()
                && keys.containsAll(firstTenantAwareExpectedKeyValMap.keySet()));
        Mockito.when(cacheClientMock.get(ArgumentMatchers.argThat(matcher))).thenReturn(firstTenantAwareExpectedKeyValMap);

        // The result is compared with unprefixed keys, so cache must strip the tenant prefix from
        // the returned map.
        Map<String, String> firstTenantResults = cache.get(firstTenantKeyValMap.keySet(), testCacheName);

        Assertions.assertEquals(firstTenantKeyValMap, firstTenantResults);

        String secondTenant = "123456-tenant-id";
        Thread.currentThread().setName(secondTenant);
        List<String> secondTenantExpectedRequestedKeys = firstTenantKeyValMap.keySet().stream()
                .map(key -> getMTKey(secondTenant, testServiceType, key))
                .toList();
        // Resetting drops the first tenant's stub so only the second tenant's matcher can answer.
        Mockito.reset(cacheClientMock);
        ArgumentMatcher<Collection<String>> tenant2Matcher = keys -> (keys.size() == secondTenantExpectedRequestedKeys.size()
                && keys.containsAll(secondTenantExpectedRequestedKeys));
        Mockito.when(cacheClientMock.get(ArgumentMatchers.argThat(tenant2Matcher))).thenReturn(new HashMap<>());

        Map<String, String> secondTenantResults = cache.get(firstTenantKeyValMap.keySet(), testCacheName);

        Assertions.assertEquals(0, secondTenantResults.size());
    }

    @Test
    public void testGetRepeatedKey() {
        Mockito.when(cacheClientMock.get(Set.of(getMTKey(testTenant, testServiceType, "k1"))))
                .thenReturn(Map.of(getMTKey(testTenant, testServiceType, "k1"), "v1"));
        // A key asked for twice is requested once and answered once.
        Assertions.assertEquals(Map.of("k1", "v1"), cache.get(List.of("k1", "k1"), testCacheName));
    }

    @Test
    public void testSetMultiple() {
        Map<String, String> tenantKeyValMap = Map.of("a1", "av1", "a2", "av2", "a3", "av3");
        cache.set(tenantKeyValMap, testCacheName);

        ArgumentCaptor<Map<String, String>> capture = ArgumentCaptor.forClass(Map.class);
        Mockito.verify(cacheClientMock, Mockito.times(1)).set(capture.capture(), ArgumentMatchers.anyLong());
        Map<String, String> value = capture.getValue();

        Assertions.assertEquals(
                tenantKeyValMap.entrySet().stream().collect(Collectors.toMap(e -> getMTKey(testTenant, testServiceType, e.getKey()), Map.Entry::getValue)),
                value);
    }

    @Test
    public void testSet() {
        String keyToTest = "some-key-to-cache";
        String val = "xyz";
        String expectedFirstTenantKey = getMTKey(testTenant, testServiceType, keyToTest);

        cache.set(keyToTest, val, testCacheName);
        String secondTenant = "123456";
        Thread.currentThread().setName(secondTenant); // change tenant scope
        String expectedSecondTenantKey = getMTKey(secondTenant, testServiceType, keyToTest);
        cache.set(keyToTest, val, testCacheName);

        // A set without an expiry reaches the client with an expiry of 0.
        Mockito.verify(cacheClientMock, Mockito.times(1)).set(expectedFirstTenantKey, val, 0);
        Mockito.verify(cacheClientMock, Mockito.times(1)).set(expectedSecondTenantKey, val, 0);
    }

    @Test
    public void testSetWithExpiry() {
        String keyToTest = "some-key-to-cache";
        String val = "xyz";
        int expiry = 123;
        String expectedFirstTenantKey = getMTKey(testTenant, testServiceType, keyToTest);

        cache.set(keyToTest, val, expiry, testCacheName);
        String secondTenant = "123456";
        Thread.currentThread().setName(secondTenant); // change tenant scope
        String expectedSecondTenantKey = getMTKey(secondTenant, testServiceType, keyToTest);
        cache.set(keyToTest, val, expiry, testCacheName);

        Mockito.verify(cacheClientMock, Mockito.times(1)).set(expectedFirstTenantKey, val, expiry);
        Mockito.verify(cacheClientMock, Mockito.times(1)).set(expectedSecondTenantKey, val, expiry);
    }

    @Test
    public void testInvalidate() {
        String keyToTest = "key-to-invalidate";
        String expectedFirstTenantKey = getMTKey(testTenant, testServiceType, keyToTest);

        cache.invalidate(keyToTest, testCacheName);
        String secondTenant = "abcdefg";
        Thread.currentThread().setName(secondTenant); // change tenant scope
        String expectedSecondTenantKey = getMTKey(secondTenant, testServiceType, keyToTest);
        cache.invalidate(keyToTest, testCacheName);

        Mockito.verify(cacheClientMock, Mockito.times(1)).invalidate(expectedFirstTenantKey);
        Mockito.verify(cacheClientMock, Mockito.times(1)).invalidate(expectedSecondTenantKey);
    }

    @Test
    public void testIsSingleton() {
        String keyToTest = "isSingleton";
        String expectedFirstTenantKey = getMTKey(testTenant, testServiceType, keyToTest);
        Mockito.when(cacheClientMock.get(expectedFirstTenantKey)).thenReturn("ofCourse");

        String result = cache.get(keyToTest, testCacheName);

        Assertions.assertEquals("ofCourse", result);
        // setupEach cleared the builder, so the first build makes an instance and every later build
        // must return that same one.
        MTCache cache2 = MTCacheBuilder.build(cacheClientMock, tenantIdProvider, "jfxyz");
        Assertions.assertSame(cache2, MTCacheBuilder.build(cacheClientMock, tenantIdProvider, "jfxyz"));
        String resultFromNewCache = cache2.get(keyToTest, testCacheName);
        Assertions.assertEquals("ofCourse", resultFromNewCache);
    }


    @Test
    public void testGetCacheClientByConfigRedis() {
        // The mode parameter picks the client class: single gives the plain Redis client and
        // cluster the cluster client.
        MTCacheImpl cache = MTCacheBuilder.build("redis://localhost:1234", "password=val1;mode=single", tenantIdProvider, "jfxyz");
        Assert.assertTrue(cache.cacheClient instanceof RedisCacheClientImpl);
    }

    @Test
    public void testGetCacheClientByConfigRedisCluster() {
        MTCacheImpl cache = MTCacheBuilder.build("redis://localhost:1234", "password=val1;mode=cluster", tenantIdProvider, "jfxyz");
        Assert.assertTrue(cache.cacheClient instanceof RedisClusterCacheClientImpl);
    }

    @Test
    public void testGetCacheClientByConfigMemcached() {
        MTCacheImpl cache = MTCacheBuilder.build("memcached://localhost:1234", "password=val1;mode=single", tenantIdProvider, "jfxyz");
        Assert.assertTrue(cache.cacheClient instanceof MemcachedCacheClientImpl);
    }

    /**
     * returns the Supplier that provides the tenant ID from the thread name.
     */
    private Supplier<@NonNull Optional<String>> getTenantIdSupplier() {
        // Wraps the current thread name in an Optional, so the tenant is whatever the thread is
        // named at call time.
        return () -> Thread.currentThread().getName().describeConstable();
    }

    private String getMTKey(String tenantId, String serviceType, String key) {
        return  tenantId + ":" + serviceType + ":" + testCacheName + ":" + key;
    }

}
