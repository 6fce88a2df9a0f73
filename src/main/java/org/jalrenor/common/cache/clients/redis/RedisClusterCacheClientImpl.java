/*
 * Redis Cluster implementation of CacheClient, matching the single-node client but using a
 * RedisClusterClient over a set of seed URIs. The public constructor builds one URI per configured
 * host and port, sets topology refresh and socket options on the client, and creates a
 * commons-pool pool of cluster connections; a protected constructor instead wraps a ready client
 * and pool. Each cache operation borrows a pooled connection, runs synchronous commands and hands
 * the connection back when its try block ends, wrapping failures in JFrogCacheException. TTLs are
 * clamped by getExpiry, and close() nulls the client so that guarded methods fail afterwards.
 */
package org.jalrenor.common.cache.clients.redis;

import io.lettuce.core.KeyScanArgs;
import io.lettuce.core.KeyScanCursor;
import io.lettuce.core.KeyValue;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SetArgs;
import io.lettuce.core.SocketOptions;
import io.lettuce.core.cluster.ClusterClientOptions;
import io.lettuce.core.cluster.ClusterTopologyRefreshOptions;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.sync.RedisAdvancedClusterCommands;
import io.lettuce.core.support.ConnectionPoolSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.jalrenor.common.cache.CacheClient;
import org.jalrenor.common.cache.DistributedLock;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;
import org.jalrenor.common.cache.models.CacheProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisClusterCacheClientImpl implements CacheClient {
    private static final Logger log = LoggerFactory.getLogger(RedisClusterCacheClientImpl.class);

    private final GenericObjectPool<StatefulRedisClusterConnection<String, String>> connectionPool;
    private final int maxAllowedExpirySecs;
    /**
     * SCAN COUNT hint for each step, not a limit on the number of keys returned.
     */
    private final long scanBatchSizeLimit;
    /**
     * Nulled by close(); RedisClientHelper.assertValidConnection treats null as closed.
     */
    private RedisClusterClient client;
    private static final String SET_OK_REPLY = "OK";

    public RedisClusterCacheClientImpl(CacheProperties cacheProperties) {
        this.maxAllowedExpirySecs = cacheProperties.getMaxAllowedExpirySecs();
        this.scanBatchSizeLimit = cacheProperties.getScanBatchLimit();

        GenericObjectPoolConfig<StatefulRedisClusterConnection<String, String>> poolConfig = new GenericObjectPoolConfig<>();
        poolConfig.setMaxTotal(cacheProperties.getMaxConnections());
        poolConfig.setMaxIdle(cacheProperties.getMaxIdleConnections());
        poolConfig.setMinIdle(cacheProperties.getMinIdleConnections());

        Set<RedisURI> redisUris = buildURIs(cacheProperties);
        this.client = RedisClusterClient.create(redisUris);
        // Options are set on the client before the pool is created, so every pooled connection is
        // opened with them.
        configureClientTopologyRefresh(this.client, cacheProperties);

        // The factory reads the client field whenever the pool creates a connection; closing a
        // borrowed connection in try-with-resources gives it back to the pool.
        this.connectionPool = ConnectionPoolSupport.createGenericObjectPool(() -> client.connect(), poolConfig);
    }

    /**
     * Wraps an existing cluster client and connection pool, using a one day max expiry and a scan batch limit of 200.
     *
     * @param client         RedisClusterClient object.
     * @param connectionPool Connection pool.
     */
    protected RedisClusterCacheClientImpl(RedisClusterClient client,
            GenericObjectPool<StatefulRedisClusterConnection<String, String>> connectionPool) {
        // Both objects are used as given: pool limits, topology options and TLS are whatever the
        // caller configured, and close() will close that pool and shut down that client.
        this.client = client;
        this.connectionPool = connectionPool;
        this.maxAllowedExpirySecs = CacheProperties.DEFAULT_KEY_EXPIRY;
        this.scanBatchSizeLimit = 200;
    }

    private Set<RedisURI> buildURIs(CacheProperties cacheProperties) {
        return cacheProperties
                .getHostsAndPorts()
                .stream()
                .map(hostAndPort -> {
                    // Each configured node becomes a seed URI with the same TLS, peer verification
                    // and timeout settings; here the timeout is the command timeout, while the
                    // connection timeout goes into the socket options.
                    RedisURI.Builder builder =
                            RedisURI.builder()
                                    .withHost(hostAndPort.getLeft())
                                    .withPort(hostAndPort.getRight())
                                    .withSsl(cacheProperties.isTlsEnabled())
                                    .withVerifyPeer(cacheProperties.getSslVerifyMode())
                                    .withTimeout(Duration.ofMillis(cacheProperties.getCommandTimeoutMillis()));
                    String password = cacheProperties.getPassword();
                    // A null password leaves the URI without credentials rather than failing.
                    if (password != null) {
                        builder.withPassword(password.toCharArray());
                    }
                    return builder.build();
                })
                .collect(Collectors.toSet());
    }

    private static void configureClientTopologyRefresh(RedisClusterClient clusterClient,
            CacheProperties cacheProperties) {
        // Topology is refreshed on a fixed period in seconds and also on Lettuce's adaptive
        // triggers, such as MOVED or ASK redirects and repeated reconnects, so slot moves and
        // failovers are picked up between periods.
        ClusterTopologyRefreshOptions topologyRefreshOptions = ClusterTopologyRefreshOptions.builder()
                .enablePeriodicRefresh(Duration.ofSeconds(cacheProperties.getTopologyRefreshIntervalSecs()))
                .enableAllAdaptiveRefreshTriggers()
                .build();

        SocketOptions socketOptions = SocketOptions.builder()
                .connectTimeout(Duration.ofMillis(cacheProperties.getConnectionTimeoutMillis()))
                .build();

        // Node membership validation is off, so connections to nodes absent from the last known
        // topology are allowed instead of rejected.
        ClusterClientOptions clusterClientOptions = ClusterClientOptions.builder()
                .topologyRefreshOptions(topologyRefreshOptions)
                .validateClusterNodeMembership(false)
                .socketOptions(socketOptions)
                .build();

        clusterClient.setOptions(clusterClientOptions);
    }

    @Override
    public String get(String key) {
        RedisClientHelper.assertValidConnection(client);
        try (StatefulRedisClusterConnection<String, String> connect = getConnection()) {
            return connect.sync().get(key);
        } catch (Exception e) {
            // The cause's message is appended to the error text; a null message becomes an empty
            // string, so the text "null" is never added.
            String message = e.getMessage();
            message = message != null ? message : "";
            throw new JFrogCacheException("Could not retrieve key: " + key + ". " + message, e);
        }
    }

    @Override
    public Map<String, String> get(Collection<String> keys) {
        // No client check here; after close() the borrow from the closed pool throws and is
        // wrapped like any other failure.
        try (StatefulRedisClusterConnection<String, String> connect = getConnection()) {
            // The advanced cluster API accepts keys from different hash slots in one MGET and
            // returns values in request order; absent keys come back without a value and are
            // mapped to null.
            List<KeyValue<String, String>> results = connect.sync().mget(keys.toArray(new String[0]));
            if (results != null) {
                Map<String, String> map = new HashMap<>();
                for (KeyValue<String, String> keyVal : results) {
                    String val = keyVal.hasValue() ? keyVal.getValue() : null;
                    map.put(keyVal.getKey(), val);
                }
                return map;
            } else {
                // In case of no results, fill the keys with null values
                Map<String, String> keyMap = new HashMap<>();
                // Duplicate requested keys collapse into one entry.
                for (String s : keys) {
                    keyMap.put(s, null);
                }
                return keyMap;
            }
        } catch (Exception e) {
            throw new JFrogCacheException("Could not retrieve keys", e);
        }
    }

    @Override
    public void set(Map<String, String> keyValMap, long expiry) {
        try (StatefulRedisClusterConnection<String, String> connect = getConnection()) {
            keyValMap.forEach((key, val) -> {
                // One SET per entry with the same clamped TTL; earlier writes stay if a later one
                // throws, and a reply other than OK is only logged.
                String reply = connect.sync().set(key, val, SetArgs.Builder.ex(getExpiry(expiry)));
                if (!SET_OK_REPLY.equals(reply)) {
                    log.warn("Set {}:{} failed", key, val);
                }
            });
        } catch (Exception e) {
            throw new JFrogCacheException("Could not set key", e);
        }
    }

    @Override
    public void setWithoutExpiry(String key, String value) {
        RedisClientHelper.assertValidConnection(client);
        try (StatefulRedisClusterConnection<String, String> connect = getConnection()) {
            // No EX argument, so the key is stored without a TTL and any previous TTL on it is
            // cleared.
            String reply = connect.sync().set(key, value);
            if (!SET_OK_REPLY.equals(reply)) {
                log.warn("Set {}:{} failed", key, value);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            message = message != null ? message : "";
            throw new JFrogCacheException("Could not set key: " + key + ". " + message, e);
        }
    }

    @Override
    public void set(String key, String value, long expiry) {
        RedisClientHelper.assertValidConnection(client);
        try (StatefulRedisClusterConnection<String, String> connect = getConnection()) {
            // With maxAllowedExpirySecs at 3600, an expiry of 120 stays 120, while 0, -1 or 5000
            // becomes 3600.
            String reply = connect.sync().set(key, value, SetArgs.Builder.ex(getExpiry(expiry)));
            if (!SET_OK_REPLY.equals(reply)) {
                log.warn("Set {}:{} failed", key, value);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            message = message != null ? message : "";
            throw new JFrogCacheException("Could not set key: " + key + ". " + message, e);
        }
    }

    @Override
    public List<String> getKeysWithPrefix(String prefix) {
        try (StatefulRedisClusterConnection<String, String> connect = getConnection()) {
            KeyScanArgs args = KeyScanArgs.Builder.matches(prefix + "*")
                    .limit(scanBatchSizeLimit);

            RedisAdvancedClusterCommands<String, String> sync = connect.sync();
            // On the advanced cluster commands, SCAN walks the key space of the master nodes in
            // turn, with the cursor tracking which node it is on, so one loop collects keys from
            // the whole cluster.
            KeyScanCursor<String> cursor = sync.scan(args);
            List<String> result = new ArrayList<>();
            boolean isFinished;
            do {
                List<String> keysWithPrefix = cursor.getKeys();
                // Pages can be empty before the scan is finished, so only isFinished ends the
                // loop; keys may also repeat across pages.
                if (!keysWithPrefix.isEmpty()) {
                    result.addAll(keysWithPrefix);
                }
                isFinished = cursor.isFinished();
                if (!isFinished) {
                    cursor = sync.scan(cursor, args);
                }
            } while (!isFinished);
            return result;
        } catch (Exception e) {
            throw new JFrogCacheException("Could not retrieve keys", e);
        }
    }

    @Override
    public boolean invalidate(String key) {
        RedisClientHelper.assertValidConnection(client);
        try (StatefulRedisClusterConnection<String, String> connect = getConnection()) {
            // True only when DEL removed the key.
            return connect.sync().del(key) != 0;
        } catch (Exception e) {
            throw new JFrogCacheException("Could not delete key: " + key, e);
        }
    }

    @Override
    public void invalidateAllWithPrefix(String prefix) {
        RedisClientHelper.assertValidConnection(client);
        try (StatefulRedisClusterConnection<String, String> connect = getConnection()) {
            // Scanning the target Redis cluster for all keys with the given prefix.
            KeyScanArgs args = KeyScanArgs.Builder.matches(prefix + "*").limit(scanBatchSizeLimit);
            RedisAdvancedClusterCommands<String, String> sync = connect.sync();
            KeyScanCursor<String> cursor = sync.scan(args);
            boolean isFinished;
            do {
                List<String> keysWithPrefix = cursor.getKeys();
                if (!keysWithPrefix.isEmpty()) {
                    // Multi-key DEL on the advanced cluster API is split by hash slot, so a batch
                    // whose keys span slots is still deleted in one call; keys added after the
                    // scan starts may not be seen.
                    sync.del(keysWithPrefix.toArray(new String[0]));
                }
                isFinished = cursor.isFinished();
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
        try (StatefulRedisClusterConnection<String, String> connect = getConnection()) {
            // NX only sets when the key is absent, which makes check and take one step; the lock
            // TTL is clamped by getExpiry, so a timeoutSecs of 0 or below gives the maximum
            // expiry.
            reply = connect.sync().set(name, "locked", SetArgs.Builder.nx().ex(getExpiry(timeoutSecs)));
        } catch (Exception e) {
            throw new JFrogCacheException("Could not acquire lock: " + name, e);
        }
        // When NX finds the key present, Lettuce returns null instead of OK; this is thrown after
        // the connection has been returned.
        if (!SET_OK_REPLY.equals(reply)) {
            throw new JFrogCacheException("Lock already exists for name: " + name);
        }
        // DistributedLock receives the key name and this client's invalidate method, which deletes
        // that key.
        return new DistributedLock(name, this::invalidate);
    }

    @Override
    public void close() {
        // Closes the pool, then shuts down the client; once client is null, a repeated close does
        // nothing.
        RedisClientHelper.close(client, this.connectionPool);
        client = null;
    }

    private StatefulRedisClusterConnection<String, String> getConnection() throws Exception {
        return connectionPool.borrowObject();
    }

    private long getExpiry(long expiry) {
        // Keeps values from 1 up to one below the maximum; zero, negatives and values at or above
        // it become the maximum, e.g. with max 86400, 600 stays 600, while 86400 and 100000 both
        // become 86400.
        return (expiry > 0 && expiry < maxAllowedExpirySecs) ? expiry : maxAllowedExpirySecs;
    }
}
