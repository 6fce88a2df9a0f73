package org.jalrenor.common.cache;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.common.cache.clients.CacheClientFactory;
import org.jalrenor.common.cache.clients.redis.RedisCacheClientImpl;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;
import org.jalrenor.common.cache.models.CacheProperties;
import org.jalrenor.common.cache.models.CacheRecord;
import org.jalrenor.common.cache.models.FetchFunctions;
import org.testng.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.Test;

public class RedisCacheBasedITest extends CacheITestBase {

    int port;


    @Override
    void startCacheServers() {
        port = freePort();
        startRedis(port);
    }

    /**
     * Starts redis-server on the loopback port with nothing saved to disk. It has no data to load,
     * so it answers commands as soon as its port accepts connections.
     */
    void startRedis(int port, String... moreArguments) {
        List<String> command = new ArrayList<>(List.of("redis-server", "--port", String.valueOf(port),
                "--bind", "127.0.0.1", "--save", "", "--appendonly", "no"));
        command.addAll(List.of(moreArguments));
        startServer(port, command.toArray(new String[0]));
    }

    @Override
    void initClient() {
        String connectionString = "redis://" + getUrl();
        // With no password the parameter string becomes "password=null" as text.
        String params = getParameters();
        CacheProperties properties = new CacheProperties(connectionString, params);
        client = new RedisCacheClientImpl(properties);
    }

    String getParameters() {
        return "mode=single;password=" + getPassword();
    }

    @Override
    void stopCacheServers() {
        stopServers();
    }

    @Override
    String getType() {
        return "redis";
    }

    @Override
    String getUrl() {
        return "127.0.0.1:" + port;
    }

    @Override
    String getPassword() {
        return null;
    }

    @Test
    void invalidateAllWithPrefix() {
        String key = "x";
        String val = "y";
        client.set(key, val, 0);
        Assert.assertEquals(val, client.get(key));
        // An empty prefix matches every key, so this clears the whole Redis instance, not just key
        // x.
        client.invalidateAllWithPrefix("");
        AssertJUnit.assertNull(client.get(key));
    }

    /**
     * A server that takes connections and never answers: the client, built from the connection
     * string as a caller builds it, gives up after the timeouts given in milliseconds.
     */
    @Test(timeOut = 20000)
    void timesOutInMillisecondsOnSilentServer() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             CacheClient timingOut = CacheClientFactory.getCacheClientByConfig("redis://127.0.0.1:" + silent.getLocalPort(),
                     getParameters() + ";connectionTimeoutMillis=500;commandTimeoutMillis=500")) {
            Assert.assertThrows(JFrogCacheException.class, () -> timingOut.get("x"));
        }
    }

    /**
     * A caller's path to this server: the bi-directional lazy cache built from the connection
     * string, through MTCacheBuilder, MTCacheImpl and CacheClientFactory.
     */
    @Test
    void lazyCacheThroughConnectionString() throws Exception {
        // MTCacheBuilder keeps one MTCache per process; drop any that an earlier test built.
        Field shared = MTCacheBuilder.class.getDeclaredField("mtCache");
        shared.setAccessible(true);
        shared.set(null, null);
        Map<String, String> names = Map.of("1", "alice", "2", "bob");
        BiDirectionalLazyMTCacheImpl<String, String> cache = new BiDirectionalLazyMTCacheImpl<>(
                "redis://" + getUrl(), getParameters(), fetchFrom(names), fetchFrom(Map.of("alice", "1", "bob", "2")),
                LazyMTCacheImplTest.getStringConvertFunctionBuilder(), LazyMTCacheImplTest.getStringConvertFunctionBuilder(),
                () -> Optional.of("tenant-a"), "svc", "users");
        try {
            Assert.assertEquals(cache.getValue("1"), new CacheRecord<>("1", Optional.of("alice"), false));
            Assert.assertEquals(cache.getValue("1"), new CacheRecord<>("1", Optional.of("alice"), true));
            // The fetched pair was mirrored, so the lookup by value is a hit.
            Assert.assertEquals(cache.invertedValue("alice"), new CacheRecord<>("alice", Optional.of("1"), true));
            Assert.assertEquals(new HashSet<>(cache.getValues(List.of("1", "2", "3"))), Set.of(
                    new CacheRecord<>("1", Optional.of("alice"), true),
                    new CacheRecord<>("2", Optional.of("bob"), false),
                    new CacheRecord<>("3", Optional.empty(), false)));
            Assert.assertEquals(client.get("tenant-a:svc:users:2"), "bob");
            cache.invalidateAll();
            Assert.assertFalse(cache.getValue("1").foundInCache());
        } finally {
            ((MTCache) shared.get(null)).close();
            shared.set(null, null);
        }
    }

    private static FetchFunctions<String, String> fetchFrom(Map<String, String> source) {
        return FetchFunctions.<String, String>builder().fetch(source::get)
                .fetchMany(keys -> keys.stream().filter(source::containsKey)
                        .collect(Collectors.toMap(Function.identity(), source::get)))
                .fetchAll(() -> source).build();
    }
}
