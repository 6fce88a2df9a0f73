package org.jalrenor.common.cache;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.common.cache.clients.redis.RedisCacheClientImpl;
import org.jalrenor.common.cache.models.CacheProperties;
import org.testng.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.Test;

public class RedisCacheBasedITest extends CacheITestBase {

    int port;


    @Override
    void startServiceContainer() {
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
        String params = "mode=single;password=" + getPassword();
        CacheProperties properties = new CacheProperties(connectionString, params);
        client = new RedisCacheClientImpl(properties);
    }

    @Override
    void stopServiceContainer() {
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

}
