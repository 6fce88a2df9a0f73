/*
 * Single-node or sentinel-fronted Redis implementation of CacheClient, built on Lettuce
 * synchronous commands over a commons-pool connection pool. The constructor reads expiry and scan
 * limits from CacheProperties, builds one RedisURI and creates a pool whose factory opens new
 * connections from the shared RedisClient. Each cache operation borrows a connection, runs its
 * command and hands the connection back when its try block ends, wrapping failures in
 * JFrogCacheException. Every TTL passes through getExpiry, and close() nulls the client so that
 * guarded methods fail afterwards.
 */
package org.jalrenor.common.cache.clients.redis;

import io.lettuce.core.KeyScanArgs;
import io.lettuce.core.KeyScanCursor;
import io.lettuce.core.KeyValue;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SetArgs;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.support.ConnectionPoolSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.jalrenor.common.cache.CacheClient;
import org.jalrenor.common.cache.DistributedLock;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;
import org.jalrenor.common.cache.models.CacheProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisCacheClientImpl implements CacheClient {
    private static final Logger log = LoggerFactory.getLogger(RedisCacheClientImpl.class);

    private final GenericObjectPool<StatefulRedisConnection<String, String>> connectionPool;
    /**
     * Upper bound in seconds for every TTL this class sets; getExpiry substitutes it for
     * out-of-range requests.
     */
    private final int maxAllowedExpirySecs;
    /**
     * Passed as the SCAN COUNT hint, so it sizes each round trip rather than capping how many keys
     * are returned.
     */
    private final long scanBatchSizeLimit;
    /**
     * Not final because close() sets it to null, which is the closed marker checked by
     * RedisClientHelper.assertValidConnection.
     */
    private RedisClient client;
    private static final String SET_OK_REPLY = "OK";

    public RedisCacheClientImpl(CacheProperties cacheProperties) {
        this.maxAllowedExpirySecs = cacheProperties.getMaxAllowedExpirySecs();
        this.scanBatchSizeLimit = cacheProperties.getScanBatchLimit();

        GenericObjectPoolConfig<StatefulRedisConnection<String, String>> poolConfig = new GenericObjectPoolConfig<>();
        poolConfig.setMaxTotal(cacheProperties.getMaxConnections());
        poolConfig.setMaxIdle(cacheProperties.getMaxIdleConnections());
        poolConfig.setMinIdle(cacheProperties.getMinIdleConnections());

        RedisURI redisURI = buildURI(cacheProperties);
        this.client = RedisClient.create(redisURI);
        // The factory lambda reads the client field each time the pool needs a new connection, and
        // the pool's max total, max idle and min idle limits come from the properties above.
        this.connectionPool = ConnectionPoolSupport.createGenericObjectPool(() -> client.connect(), poolConfig);
    }

    private RedisURI buildURI(CacheProperties properties) {
        String password = properties.getPassword();
        char[] passCharArr = password.toCharArray();
        RedisURI.Builder builder = RedisURI.builder();
        Set<Pair<String, Integer>> hostAndPort = properties.getHostsAndPorts();

        // Exactly one host and port is accepted: more than one is rejected here, and an empty set
        // is rejected below.
        if (hostAndPort.size() > 1) {
            throw new IllegalArgumentException("Invalid connection string for single-mode. should have only one host and port");
        }

        Optional<Pair<String, Integer>> hostPortOpt = hostAndPort.stream().findFirst();
        if (hostPortOpt.isEmpty()) {
            throw new IllegalArgumentException("could not get host and port from connection properties: " + properties);
        }
        String host = hostPortOpt.get().getLeft();
        Integer port = hostPortOpt.get().getRight();
        // With sentinel support, the single address is treated as the sentinel, which is asked for
        // the master under a fixed master id; the same password goes to the sentinel and, through
        // withPassword below, to the data node.
        if (properties.isRedisSentinelSupport()) {
            // assuming only one host is provided (when using sentinel)
            builder.withSentinel(host, port, password)
                    .withSentinelMasterId("mymaster");
        } else {
            builder.withHost(host)
                    .withPort(port);
        }
        // TLS, peer verification and a timeout taken from the connection timeout setting apply in
        // both modes.
        return builder.withSsl(properties.isTlsEnabled())
                .withTimeout(Duration.ofMillis(properties.getConnectionTimeoutMillis()))
                .withVerifyPeer(properties.getSslVerifyMode())
                .withPassword(passCharArr)
                .build();
    }

    @Override
    public String get(String key) {
        // Fails fast with JFrogCacheException once close() has run.
        RedisClientHelper.assertValidConnection(client);
        // Closing a connection taken from a ConnectionPoolSupport pool returns it to the pool
        // instead of closing the socket, so try-with-resources is how it is given back.
        try (StatefulRedisConnection<String, String> connect = getConnection()) {
            // Returns null when the key does not exist.
            return connect.sync().get(key);
        } catch (Exception e) {
            throw new JFrogCacheException("Could not retrieve key: " + key, e);
        }
    }

    private StatefulRedisConnection<String, String> getConnection() throws Exception {
        return connectionPool.borrowObject();
    }

    @Override
    public Map<String, String> get(Collection<String> keys) {
        // This method does not check the client first; after close() the borrow from the closed
        // pool throws and is reported as JFrogCacheException.
        try (StatefulRedisConnection<String, String> connect = getConnection()) {
            List<KeyValue<String, String>> results = connect.sync().mget(keys.toArray(new String[0]));
            Map<String, String> map = new HashMap<>();
            if (results != null) {
                for (KeyValue<String, String> keyVal : results) {
                    // A missing key comes back without a value and is stored as null, so absent
                    // keys still appear in the map; duplicate requested keys collapse into one
                    // entry.
                    String val = keyVal.hasValue() ? keyVal.getValue() : null;
                    map.put(keyVal.getKey(), val);
                }
            } else {
                // In case of no results, fill the keys with null values
                for (String s : keys) {
                    map.put(s, null);
                }
            }
            return map;
        } catch (Exception e) {
            throw new JFrogCacheException("Could not retrieve keys", e);
        }
    }

    @Override
    public List<String> getKeysWithPrefix(String prefix) {
        try (StatefulRedisConnection<String, String> connect = getConnection()) {
            RedisCommands<String, String> sync = connect.sync();
            // The prefix becomes a SCAN MATCH glob, so glob characters such as * or ? inside the
            // prefix also act as wildcards.
            KeyScanArgs args = KeyScanArgs.Builder.matches(prefix + "*")
                    .limit(scanBatchSizeLimit);
            KeyScanCursor<String> cursor = sync.scan(args);
            List<String> result = new ArrayList<>();
            boolean isFinished;
            do {
                List<String> keysWithPrefix = cursor.getKeys();
                // A SCAN step can return an empty batch while the cursor is not yet finished, so
                // only isFinished ends the loop, not an empty page.
                if (!keysWithPrefix.isEmpty()) {
                    result.addAll(keysWithPrefix);
                }
                isFinished = cursor.isFinished();
                if (!isFinished) {
                    cursor = sync.scan(cursor, args);
                }
            } while (!isFinished);
            // SCAN may report a key more than once during one iteration, so the list can contain
            // duplicates and has no particular order.
            return result;
        } catch (Exception e) {
            throw new JFrogCacheException("Could not retrieve keys", e);
        }
    }

    @Override
    public void set(Map<String, String> keyValMap, long expiry) {
        try (StatefulRedisConnection<String, String> connect = getConnection()) {
            // Each entry is a separate SET with the same clamped TTL, so the writes are not
            // atomic: an exception part way through leaves earlier keys written and leaves forEach
            // to be wrapped as JFrogCacheException.
            keyValMap.forEach((key, val) -> {
                String reply = connect.sync().set(key, val, SetArgs.Builder.ex(getExpiry(expiry)));
                // A reply other than OK is only logged; the caller is not told.
                if (!SET_OK_REPLY.equals(reply)) {
                    log.warn("Set {}:{} failed", key, val);
                }
            });
        } catch (Exception e) {
            throw new JFrogCacheException("Could not set keys", e);
        }
    }

    @Override
    public void set(String key, String value, long expiry) {
        RedisClientHelper.assertValidConnection(client);
        try (StatefulRedisConnection<String, String> connect = getConnection()) {
            // EX sets the TTL in seconds from getExpiry; with a 3600 second maximum, a request of
            // 60 stays 60, while 0 or 7200 becomes 3600.
            String reply = connect.sync().set(key, value, SetArgs.Builder.ex(getExpiry(expiry)));
            if (!SET_OK_REPLY.equals(reply)) {
                log.warn("Set {}:{} failed", key, value);
            }
        } catch (Exception e) {
            throw new JFrogCacheException("Could not set key: " + key, e);
        }
    }

    @Override
    public void setWithoutExpiry(String key, String value) {
        RedisClientHelper.assertValidConnection(client);
        try (StatefulRedisConnection<String, String> connect = getConnection()) {
            // Plain SET with no EX, so the key is stored without a TTL and any TTL it had before
            // is dropped.
            String reply = connect.sync().set(key, value);
            if (!SET_OK_REPLY.equals(reply)) {
                log.warn("Set {}:{} failed", key, value);
            }
        } catch (Exception e) {
            throw new JFrogCacheException("Could not set key: " + key, e);
        }
    }

    @Override
    public boolean invalidate(String key) {
        RedisClientHelper.assertValidConnection(client);
        try (StatefulRedisConnection<String, String> connect = getConnection()) {
            // DEL returns the number of keys removed, so true means the key existed.
            return connect.sync().del(key) != 0;
        } catch (Exception e) {
            throw new JFrogCacheException("Could not delete key: " + key, e);
        }
    }

    @Override
    public void invalidateAllWithPrefix(String prefix) {
        RedisClientHelper.assertValidConnection(client);
        try (StatefulRedisConnection<String, String> connect = getConnection()) {
            RedisCommands<String, String> sync = connect.sync();
            KeyScanArgs args = KeyScanArgs.Builder.matches(prefix + "*")
                    .limit(scanBatchSizeLimit);
            KeyScanCursor<String> cursor = sync.scan(args);
            boolean isFinished;
            do {
                // The finished flag is read before deleting, from the same cursor whose keys are
                // then deleted, so the last batch is still removed before the loop exits.
                isFinished = cursor.isFinished();
                List<String> keysWithPrefix = cursor.getKeys();
                if (!keysWithPrefix.isEmpty()) {
                    // Each batch is deleted with one multi-key DEL as it arrives; keys created
                    // after the scan starts may not be seen.
                    sync.del(keysWithPrefix.toArray(new String[0]));
                }
                if (!isFinished) {
                    cursor = sync.scan(cursor, args);
                }
            } while (!isFinished);
        } catch (Exception e) {
            throw new JFrogCacheException("Could not delete keys with prefix: " + prefix, e);
        }
    }

    @Override
    public DistributedLock acquireLock(String name, long timeoutSecs) {
        RedisClientHelper.assertValidConnection(client);
        // SET NX checks and takes the lock in one command, so only one caller can get it.
        String reply;
        try (StatefulRedisConnection<String, String> connect = getConnection()) {
            // NX makes the SET fail when the key already exists, and EX gives the lock a TTL
            // through getExpiry, so a timeout of 0 or less means the maximum expiry rather than no
            // expiry.
            reply = connect.sync().set(name, "locked", SetArgs.Builder.nx().ex(getExpiry(timeoutSecs)));
        } catch (Exception e) {
            throw new JFrogCacheException("Could not acquire lock: " + name, e);
        }
        // Lettuce returns null rather than OK when NX finds the key present, which is reported as
        // a lock already held; this is thrown after the connection has been returned.
        if (!SET_OK_REPLY.equals(reply)) {
            throw new JFrogCacheException("Lock already exists for name: " + name);
        }
        // DistributedLock receives the key name and this client's invalidate method, which deletes
        // that key.
        return new DistributedLock(name, this::invalidate);
    }

    @Override
    public void close() {
        // Closes the pool and shuts down the client; a second call finds client null and does
        // nothing.
        RedisClientHelper.close(client, this.connectionPool);
        client = null;
    }

    private long getExpiry(long expiry) {
        // Keeps values from 1 up to one below the maximum; zero, negatives and anything at or
        // above the maximum become the maximum, e.g. with max 86400, 300 stays 300, while 0 and
        // 90000 become 86400.
        return (expiry > 0 && expiry < maxAllowedExpirySecs) ? expiry : maxAllowedExpirySecs;
    }
}
