package org.jalrenor.common.cache.clients;

import java.util.Arrays;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.cache.CacheClient;
import org.jalrenor.common.cache.clients.memcached.MemcachedCacheClientImpl;
import org.jalrenor.common.cache.clients.redis.RedisCacheClientImpl;
import org.jalrenor.common.cache.clients.redis.RedisClusterCacheClientImpl;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;
import org.jalrenor.common.cache.models.CacheProperties;

/**
 * This class exposes API to get different types of caches:
 * - Redis
 * - Memcached
 *
 */
@Slf4j
public class CacheClientFactory {

    /**
     * @param connectionString - string that represents a cache config. the config includes: type, and url
     * @param parameters - serialized cache parameters
     * @return cache client based on the given config
     */
    public static CacheClient getCacheClientByConfig(@NonNull String connectionString, @NonNull String parameters) {
        CacheProperties properties = new CacheProperties(connectionString, parameters);

        // Redis is checked before Memcached. Cluster mode is chosen only by the
        // redisClusterSupport flag in the parsed properties.
        if (CacheProperties.CacheType.REDIS.equals(properties.getCacheType())) {
            if (properties.isRedisClusterSupport()) {
                log.info("Initializing Redis in cluster-mode");
                return new RedisClusterCacheClientImpl(properties);
            } else {
                log.info("Initializing Redis in single-mode");
                return new RedisCacheClientImpl(properties);
            }
        } else if (CacheProperties.CacheType.MEMCACHED.equals(properties.getCacheType())) {
            log.info("Initializing Memcached");
            return new MemcachedCacheClientImpl(properties);
        }
        // Reached for any cache type other than REDIS or MEMCACHED, including a null type; the
        // message lists all enum values.
        throw new JFrogCacheException("Unsupported cache type. supported types are: " + Arrays.toString(CacheProperties.CacheType.values()));
    }
}
