package org.jalrenor.common.cache;

import org.jalrenor.common.cache.clients.redis.RedisCacheClientImpl;
import org.jalrenor.common.cache.models.CacheProperties;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.wait.strategy.LogMessageWaitStrategy;
import org.testng.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.Test;

public class RedisCacheBasedITest extends CacheITestBase {

    private GenericContainer container;


    @Override
    void startServiceContainer() {
        // Waits for the server's ready log line, as an open port alone can come before Redis
        // accepts commands.
        container = new GenericContainer("redis")
                .withExposedPorts(6379)
                .waitingFor(new LogMessageWaitStrategy().withRegEx(".*Ready to accept connections.*"));
        container.start();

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
        container.stop();
    }

    @Override
    String getType() {
        return "redis";
    }

    @Override
    String getUrl() {
        return container.getHost() + ":" + container.getMappedPort(6379);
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
