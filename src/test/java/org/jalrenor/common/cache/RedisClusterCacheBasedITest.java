/*
 * Starts a redis-server in cluster mode on a free port and gives that one node all slots, 0 to
 * 16383. It then waits until cluster info reports cluster_state:ok. The client is built with
 * mode=cluster parameters.
 */
package org.jalrenor.common.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.jalrenor.common.cache.clients.redis.RedisClusterCacheClientImpl;
import org.jalrenor.common.cache.models.CacheProperties;

/**
 * The Redis tests against a one-node Redis cluster that holds all 16384 slots.
 */
public class RedisClusterCacheBasedITest extends RedisCacheBasedITest {

    @Override
    void startCacheServers() {
        port = freePort();
        try {
            // Each run gets a new temporary folder under target, so a nodes.conf left by an
            // earlier run is never reused.
            Path nodesConf = Files.createTempDirectory(Path.of("target"), "redis-cluster").resolve("nodes.conf");
            startRedis(port, "--cluster-enabled", "yes", "--cluster-config-file", nodesConf.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A new cluster node owns no slots. The cluster only reaches state ok once all 16384 slots
        // are assigned.
        redisCli("cluster", "addslotsrange", "0", "16383");
        // Polls every 100 ms and fails the setup after 10 seconds.
        Awaitility.await().atMost(10, TimeUnit.SECONDS).pollInterval(100, TimeUnit.MILLISECONDS)
                .until(() -> redisCli("cluster", "info").contains("cluster_state:ok"));
    }

    @Override
    void initClient() {
        // As CacheClientFactory builds it for mode=cluster.
        client = new RedisClusterCacheClientImpl(new CacheProperties("redis://" + getUrl(), getParameters()));
    }

    @Override
    String getParameters() {
        return "mode=cluster;password=" + getPassword();
    }

    /**
     * Runs redis-cli against this node and returns what it printed.
     */
    private String redisCli(String... arguments) {
        List<String> command = new ArrayList<>(List.of("redis-cli", "-p", String.valueOf(port)));
        command.addAll(List.of(arguments));
        try {
            // Stderr is merged into stdout, so redis-cli errors end up in the returned text.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All output is read before waitFor, so the process cannot stall on a full pipe.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
