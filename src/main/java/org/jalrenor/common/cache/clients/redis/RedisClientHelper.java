/*
 * Static helpers shared by the single-node and cluster Redis clients, both of which treat a null
 * client as closed: close acts only while a client exists, and assertValidConnection rejects calls
 * after that.
 */
package org.jalrenor.common.cache.clients.redis;

import io.lettuce.core.AbstractRedisClient;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;

/**
 * Helper class for Redis client
 */
@Slf4j
public class RedisClientHelper {
    private RedisClientHelper() {
        // this is a static helper class
    }

    public static void close(AbstractRedisClient client, GenericObjectPool connectionPool) {
        if (client == null) {
            return;
        }
        log.debug("Shutting down client");
        // Pool first, then client, so pooled connections close while their client is still
        // running.
        connectionPool.close();
        client.shutdown();
    }

    public static void assertValidConnection(AbstractRedisClient client) {
        if (client == null) {
            throw new JFrogCacheException("Client is closed");
        }
    }
}
