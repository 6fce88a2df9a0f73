/*
 * Adapts CacheClient to an xmemcached client connected to one host and port taken from
 * CacheProperties. Operations translate Memcached timeouts and errors into JFrogCacheException. On
 * interruption they restore the thread's interrupt flag and mostly return null, false or an empty
 * result, except acquireLock, which throws. Each expiry passes through getExpiry, which caps it at
 * the configured maximum. Features Memcached lacks here (prefix listing, prefix deletion, sets
 * without expiry) throw. close shuts the client down and clears it, after which guarded operations
 * fail with "Client is closed".
 */
package org.jalrenor.common.cache.clients.memcached;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClient;
import net.rubyeye.xmemcached.exception.MemcachedException;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.common.cache.CacheClient;
import org.jalrenor.common.cache.DistributedLock;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;
import org.jalrenor.common.cache.models.CacheProperties;

/**
 * Memcached client
 */

@Slf4j
public class MemcachedCacheClientImpl implements CacheClient {

    public static final String INTERRUPTED_EXCEPTION = "InterruptedException: ";
    /**
     * Not final because close sets it to null, and null is the closed state that
     * assertValidConnection checks.
     */
    private MemcachedClient client;
    private final CacheProperties properties;

    public MemcachedCacheClientImpl(CacheProperties properties) {
        this.properties = properties;
        Set<Pair<String, Integer>> hostsPorts = properties.getHostsAndPorts();
        // Only the first pair from the set is used, so which host is chosen follows the set's
        // iteration order. An empty set fails with IllegalArgumentException.
        Pair<String, Integer> hostPort = hostsPorts.stream().findFirst()
                                                   .orElseThrow(() -> new IllegalArgumentException(String.format(
                                                           "cannot initialize memcached, host "
                                                               + "and port not found."
                                                               + "properties provided: %s",
                                                           properties)));
        try {
            log.debug("Creating Memcached client for URL: '{}:{}'", hostPort.getLeft(), hostPort.getRight());
            // The connection is opened here; its IOException is rethrown as the unchecked
            // JFrogCacheException.
            this.client = new XMemcachedClient(hostPort.getLeft(), hostPort.getRight());
        } catch (IOException e) {
            throw new JFrogCacheException(e);
        }
    }

    /**
     * fetch cache key value
     * @return null if not exists
     */
    @Override
    public String get(String key) {
        assertValidConnection();
        try {
            return client.get(key);
        } catch (InterruptedException ie) {
            log.error(INTERRUPTED_EXCEPTION, ie);
            Thread.currentThread().interrupt();
        } catch (TimeoutException | MemcachedException e) {
            throw new JFrogCacheException(e);
        }
        // Reached only after an interrupt, so the caller sees the same null as a missing key.
        return null;
    }

    @Override
    public Map<String, String> get(Collection<String> keys) {
        Map<String, String> results;
        try {
            // xmemcached takes this operation timeout in milliseconds, so the batch read waits up
            // to two minutes.
            results = client.get(keys, 120000);
        } catch (InterruptedException ie) {
            log.error(INTERRUPTED_EXCEPTION, ie);
            Thread.currentThread().interrupt();
            return Collections.emptyMap();
        } catch (TimeoutException | MemcachedException e) {
            throw new JFrogCacheException(e);
        }
        if (results == null) {
            return new HashMap<>();
        }

        Map<String, String> map = new HashMap<>();
        // Rebuilds the result over the requested keys, so a miss maps to null. For example, keys
        // [a, b] with only a stored give {a=v, b=null}.
        keys.forEach(key -> map.put(key, results.get(key)));
        return map;
    }

    /**
     * Set Keys Values pairs with given Expiry
     */
    @Override
    public void set(Map<String, String> keyValMap, long expiry) {
        assertValidConnection();

        try {
            // A rejected write is only logged and the loop continues. After an interrupt the
            // remaining keys are still attempted with the flag set.
            keyValMap.forEach((key, value) -> {
                try {
                    boolean success = client.set(key, (int) getExpiry(expiry), value);
                    if (!success) {
                        log.error("could not set key: {}, value: {}", key, value);
                    }
                } catch (InterruptedException ie) {
                    log.error(INTERRUPTED_EXCEPTION, ie);
                    Thread.currentThread().interrupt();
                } catch (TimeoutException | MemcachedException e) {
                    throw new JFrogCacheException(e);
                }
            });
        } catch (Exception e) {
            // A JFrogCacheException thrown inside the lambda is wrapped once more here, under this
            // message.
            throw new JFrogCacheException("Could not retrieve keys", e);
        }
    }

    /**
     * set cache
     */
    @Override
    public void set(String key, String value, long expiry) {
        assertValidConnection();
        try {
            boolean success = client.set(key, (int) getExpiry(expiry), value);
            if (!success) {
                // Unlike the batch set, a rejected single write throws instead of only being
                // logged.
                throw new JFrogCacheException(String.format("could not set key: %s, value: %s", key, value));
            }
        } catch (InterruptedException ie) {
            log.error(INTERRUPTED_EXCEPTION, ie);
            Thread.currentThread().interrupt();
        } catch (TimeoutException | MemcachedException e) {
            throw new JFrogCacheException(e);
        }
    }

    @Override
    public void setWithoutExpiry(String key, String value) {
        throw new JFrogCacheException("Setting a key without expiry is not supported in Memcached");
    }

    @Override
    public List<String> getKeysWithPrefix(String prefix) {
        throw new JFrogCacheException("Getting Keys with Prefix is not supported in Memcached");
    }

    private long getExpiry(long expiry) {
        // With a maximum of 3600, an expiry of 600 stays 600, while 0, -5 and 3600 all become
        // 3600. The 0 that MTCacheImpl passes for "no expiry" therefore becomes the maximum.
        return expiry > 0 && expiry < properties.getMaxAllowedExpirySecs() ?
                expiry :
                properties.getMaxAllowedExpirySecs();
    }

    /**
     * remove cache key
     */
    @Override
    public boolean invalidate(String key) {
        try {
            return client.delete(key);
        } catch (InterruptedException ie) {
            log.error(INTERRUPTED_EXCEPTION, ie);
            Thread.currentThread().interrupt();
        } catch (TimeoutException | MemcachedException e) {
            throw new JFrogCacheException(e);
        }
        // Reached only after an interrupt, which is reported as "not deleted".
        return false;
    }

    @Override
    public void invalidateAllWithPrefix(String prefix) {
        throw new UnsupportedOperationException("Memcached does not support delete multiple keys");
    }

    /**
     * ADD stores the lock only when the name holds no value, in one operation, so only one caller
     * can take it.
     */
    @Override
    public DistributedLock acquireLock(String name, long timeoutSecs) {
        assertValidConnection();
        try {
            // The lock key expires after the capped timeout, so a holder that never releases stops
            // blocking others. A second caller gets an exception at once rather than waiting.
            if (!client.add(name, (int) getExpiry(timeoutSecs), "locked")) {
                throw new JFrogCacheException("Lock already exists for name: " + name);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new JFrogCacheException(ie);
        } catch (TimeoutException | MemcachedException e) {
            throw new JFrogCacheException(e);
        }
        // Releasing the lock deletes its key through invalidate.
        return new DistributedLock(name, this::invalidate);
    }

    /**
     * close the client
     */
    @Override
    public void close() {
        if (client == null) {
            return;
        }

        try {
            client.shutdown();
        } catch (IOException e) {
            throw new JFrogCacheException("could not shutdown client", e);
        }

        // Cleared only after a successful shutdown, so a repeated close returns early and guarded
        // calls throw. If shutdown fails, the client reference is kept.
        this.client = null;

    }

    private void assertValidConnection() {
        if (client == null) {
            throw new JFrogCacheException("Client is closed");
        }
    }
}
