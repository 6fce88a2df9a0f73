/*
 * Tests the Redis cluster cache client by building it from a mocked cluster client and a mocked
 * commons-pool pool whose borrowObject hands back a mocked connection, whose sync() in turn
 * returns the mocked command set held in cmd. Each test stubs cmd, calls the client, and checks
 * either the returned value or that a lettuce failure reaches the caller as the cache exception
 * type. setupEach rebuilds every mock before each test method, so stubbing never carries over
 * between tests, while setup and cleanup bracket the whole suite. The final test uses a real
 * loopback socket instead of mocks to check the connection timeout.
 */
package org.jalrenor.common.cache.clients.redis;

import io.lettuce.core.KeyScanArgs;
import io.lettuce.core.KeyScanCursor;
import io.lettuce.core.KeyValue;
import io.lettuce.core.SetArgs;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.sync.RedisAdvancedClusterCommands;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;
import org.jalrenor.common.cache.models.CacheProperties;
import org.mockito.MockitoAnnotations;
import org.testng.Assert;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class RedisClusterCacheClientImplTest {

    /**
     * Tests RedisClusterCacheClientImpl against mocked lettuce classes.
     * The connection pool hands out a mocked connection whose sync commands are mocked,
     * so we can check that the lettuce API is called as we expect for various inputs
     */
    private AutoCloseable mocks;

    /**
     * One day in seconds, 24 * 3600 = 86400; it is passed as the expiry to the set methods, but no
     * test inspects the SetArgs built from it.
     */
    private static final long EXPIRY = TimeUnit.DAYS.toSeconds(1);
    private RedisClusterCacheClientImpl cache;
    /**
     * Raw type, so stubbing its generic methods compiles with unchecked warnings; replaced before
     * every test by setupEach.
     */
    private RedisAdvancedClusterCommands cmd;

    @BeforeSuite
    void setup() {
        // The returned AutoCloseable is kept so cleanup can release it once, after the whole suite
        // has run.
        mocks = MockitoAnnotations.openMocks(this);
    }

    @BeforeMethod
    @SneakyThrows
    void setupEach() {
        // The cluster client is only handed to the constructor; every command in these tests
        // reaches cmd through the pool instead.
        RedisClusterClient mockRedisCluster = mock(RedisClusterClient.class);
        GenericObjectPool genericObjectPool = mock(GenericObjectPool.class);
        StatefulRedisClusterConnection connection = mock(StatefulRedisClusterConnection.class);
        cmd = mock(RedisAdvancedClusterCommands.class);
        // borrowObject declares a checked Exception, which is why setupEach carries SneakyThrows.
        when(genericObjectPool.borrowObject()).thenReturn(connection);
        when(connection.sync()).thenReturn(cmd);
        // Uses the constructor that takes an existing client and pool, so no network connection is
        // opened.
        cache = new RedisClusterCacheClientImpl(mockRedisCluster, genericObjectPool);
    }

    @AfterSuite
    void cleanup() throws Exception {
        mocks.close();
    }

    @Test
    public void testGet() {
        //Set up
        String keyToTest = "key-xyz-123";
        // The single-key get is expected to pass the key unchanged to cmd.get and return its value
        // as is.
        when(cmd.get(keyToTest)).thenReturn("hello");

        //Act
        String result = cache.get(keyToTest);

        //Verify
        assertEquals("hello", result);
    }

    @Test
    public void testGetNull() {
        //Set up
        String keyToTest = "key-xyz-123";
        // A missing key, reported by Redis as null, must come back as null rather than as an
        // exception.
        when(cmd.get(keyToTest)).thenReturn(null);

        //Act
        String result = cache.get(keyToTest);

        //Verify
        assertEquals(null, result);
    }

    @Test
    public void testGetNullInput() {
        //Set up
        String keyToTest = "key-xyz-123";
        // The client is called with a null key and must return null without throwing; an unstubbed
        // String method on a Mockito mock also returns null.
        when(cmd.get(keyToTest)).thenReturn(null);

        //Act
        String result = cache.get((String) null);

        //Verify
        assertEquals(null, result);
    }

    @Test
    public void testGetThrows() {
        //Set up
        String keyToTest = "key-xyz-123";
        // Any RuntimeException from lettuce must surface as the cache exception, not as the raw
        // error.
        when(cmd.get(keyToTest)).thenThrow(new RuntimeException("some error"));

        //Act & Verify
        Assert.assertThrows(JFrogCacheException.class, () -> cache.get(keyToTest));
    }

    @Test
    public void testGetKeys() {
        //Set up
        Map<String, String> expected = Map.of("k1", "v1", "k2", "v2", "k3", "v3");
        // KeyValue.from with Optional.of builds an entry that has a value.
        KeyValue<String, String> kv1 = KeyValue.from("k1", Optional.of("v1"));
        KeyValue<String, String> kv2 = KeyValue.from("k2", Optional.of("v2"));
        KeyValue<String, String> kv3 = KeyValue.from("k3", Optional.of("v3"));
        List<KeyValue<String, String>> toReturn = List.of(kv1, kv2, kv3);
        String[] keys = new String[]{"k1", "k2", "k3"};
        // Mockito matches varargs element by element, so this stub applies only if the client
        // passes k1, k2, k3 to mget in list order; the client then turns the pairs into a map.
        when(cmd.mget(keys)).thenReturn(toReturn);

        //Act
        Map<String, String> results = cache.get(List.of("k1", "k2", "k3"));

        //Verify
        assertEquals(expected, results);
    }

    @Test
    public void testGetKeysNullInputThrows() {
        //Set up & Act & Verify
        Assert.assertThrows(JFrogCacheException.class, () -> cache.get((Collection<String>) null));
    }

    /**
     * Stubs a failure on the single-key get for "abc" and expects it wrapped as the cache
     * exception.
     */
    @Test
    public void testGetKeysThrows() {
        //Set up & Act
        when(cmd.get("abc")).thenThrow(new RuntimeException("some error"));
        //Verify
        Assert.assertThrows(JFrogCacheException.class, () -> cache.get("abc"));
    }

    /**
     * No mget stub is needed; an empty key list must give an empty map.
     */
    @Test
    public void testGetKeysEmptyInput() {
        //Set up & Act
        Map<String, String> results = cache.get(Collections.emptyList());

        //Verify
        assertEquals(Collections.emptyMap(), results);
    }

    @Test
    public void testGetKeysNullOutput() {
        //Set up
        String keys[] = new String[]{"k1", "k2", "k3"};
        // With mget returning null, the client is still expected to return a map that holds every
        // requested key.
        when(cmd.mget(keys)).thenReturn(null);

        // Act
        Map<String, String> results = cache.get(List.of("k1", "k2", "k3"));

        // Verify
        HashMap<String, String> map = new HashMap<>();
        // A HashMap is used because Map.of rejects null values, and each key must map to null
        // here.
        map.put("k1", null);
        map.put("k2", null);
        map.put("k3", null);
        assertEquals(map, results);
    }

    @Test
    public void testSetMultiple() {
        //Set up
        Map<String, String> input = Map.of("a1", "av1",
                "a2", "av2",
                "a3", "av3");

        // Keys and values are matched exactly while the SetArgs is matched by any(); the test
        // passes as long as no exception escapes, since the calls are not verified.
        input.forEach((k, v) -> {
            when(cmd.set(eq(k), eq(v), any()))
                    .thenReturn("OK");
        });

        //Act & Verify
        cache.set(input, EXPIRY);
    }

    @Test
    public void testSetMultipleThrows() {
        //Set up
        Map<String, String> inputKeyValMap = Map.of("a1", "av1",
                "a2", "v2");

        // Only a1 fails; Map.of iteration order is unspecified, so a2 may or may not be written
        // first, and the test asserts only the exception.
        when(cmd.set(eq("a1"), eq("av1"), any())).thenThrow(new RuntimeException("some error"));

        //Act
        Assert.assertThrows(JFrogCacheException.class, () -> cache.set(inputKeyValMap, EXPIRY)); // Verify
    }

    @Test
    public void testSetMultipleEmptyInputDontThrow() {
        //Verify it should do nothing
        cache.set(Map.of(), EXPIRY);
    }

    @Test
    public void testSetMultipleNullInputThrows() {
        //Verify it should throw
        Assert.assertThrows(JFrogCacheException.class, () -> cache.set(null, EXPIRY));
    }

    @Test
    public void testSet() {
        //Set up
        String keyToTest = "some-key-to-cache";
        String val = "xyz";
        // The cast picks the set(key, value, SetArgs) overload; doReturn stubs without invoking
        // the mocked set while stubbing.
        doReturn("OK").when(cmd).set(eq(keyToTest), eq(val), (SetArgs) any());

        //Act & Verify
        cache.set(keyToTest, val, EXPIRY);
    }

    @Test
    public void testSetThrows() {
        //Set up
        String keyToTest = "some-key-to-cache";
        String val = "xyz";
        when(cmd.set(eq(keyToTest), eq(val), any())).thenThrow(new RuntimeException("some error"));

        //Act & Verify
        Assert.assertThrows(JFrogCacheException.class, () -> cache.set(keyToTest, val, EXPIRY));
    }

    @Test
    public void testInvalidate() {
        //Set up
        String keyToTest = "key-to-invalidate";
        // del returns how many keys were removed; a count of 1 must make invalidate return true.
        when(cmd.del(keyToTest)).thenReturn(1L);

        //Act & Verify
        Assert.assertTrue(cache.invalidate(keyToTest));
    }

    @Test
    public void testInvalidateThrows() {
        //Set up
        String keyToTest = "key-to-invalidate";
        when(cmd.del(keyToTest)).thenReturn(1L);
        // This second stub for the same argument replaces the first, so del throws.
        when(cmd.del(keyToTest)).thenThrow(new RuntimeException("some error"));

        //Act & Verify
        Assert.assertThrows(JFrogCacheException.class, () -> cache.invalidate(keyToTest));
    }

    @Test
    public void testInvalidateAllWithPrefix() {
        //Set up
        String prefix = "prefix";
        // Prefix invalidation walks the matches with SCAN and deletes each returned batch; here
        // one finished batch holds one key.
        KeyScanCursor<String> cursor = new KeyScanCursor<>();
        // setFinished(true) makes this the last batch, so the client scans once and deletes just
        // "prefixabc", as the verifies below check.
        cursor.getKeys().add(prefix + "abc");
        cursor.setFinished(true);
        when(cmd.scan(any(KeyScanArgs.class))).thenReturn(cursor);

        //Act
        cache.invalidateAllWithPrefix(prefix);

        //Verify
        verify(cmd, times(1)).scan(any(KeyScanArgs.class));
        verify(cmd, times(1)).del(prefix + "abc");
    }

    @Test
    public void testInvalidateAllWithPrefixThrows() {
        //Set up
        String prefix = "prefix";
        // A failure while scanning keys has to be wrapped as well, before any delete runs.
        when(cmd.scan(any(KeyScanArgs.class))).thenThrow(new RuntimeException("some error"));

        //Act & Verify
        Assert.assertThrows(JFrogCacheException.class, () -> cache.invalidateAllWithPrefix(prefix));
    }

    /**
     * A node whose accept queue is full never completes a handshake, so connecting to it gives
     * up after connectionTimeoutMillis, in milliseconds.
     */
    @Test(timeOut = 20000)
    public void testConnectTimesOutInMilliseconds() throws Exception {
        // Port 0 picks a free port and the backlog is 1; the two plain sockets fill the queue, and
        // accept is never called.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Resources close in reverse order, the client first and then the sockets and the server
        // socket; the client is created here, so its constructor must not fail.
        try (ServerSocket node = new ServerSocket(0, 1, loopback);
             Socket first = new Socket(loopback, node.getLocalPort());
             Socket second = new Socket(loopback, node.getLocalPort());
             RedisClusterCacheClientImpl client = new RedisClusterCacheClientImpl(new CacheProperties(
                     "redis://127.0.0.1:" + node.getLocalPort(), "password=1234;mode=cluster;connectionTimeoutMillis=500;commandTimeoutMillis=60000"))) {
            // The test time limit of 20000 ms is well below the 60000 ms command timeout, so it
            // passes only if the 500 ms connection timeout ends the attempt and get reports it as
            // the cache exception.
            Assert.assertThrows(JFrogCacheException.class, () -> client.get("x"));
        }
    }
}
