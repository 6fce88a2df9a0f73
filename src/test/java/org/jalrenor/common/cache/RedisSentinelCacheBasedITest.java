package org.jalrenor.common.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The Redis tests through a Sentinel that monitors a local redis-server as the master named
 * mymaster, the name RedisCacheClientImpl asks for.
 */
public class RedisSentinelCacheBasedITest extends RedisCacheBasedITest {

    private int sentinelPort;

    @Override
    void startCacheServers() {
        // super sets port, which the sentinel config below points at.
        super.startCacheServers();
        sentinelPort = freePort();
        try {
            // Sentinel rewrites its config file, so it lives in a folder of its own.
            Path config = Files.createTempDirectory(Path.of("target"), "sentinel").resolve("sentinel.conf");
            // Quorum 1 lets this one Sentinel agree on the master's state alone.
            Files.writeString(config, "port " + sentinelPort + "\nbind 127.0.0.1\n"
                    + "sentinel monitor mymaster 127.0.0.1 " + port + " 1\n");
            startServer(sentinelPort, "redis-sentinel", config.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    String getParameters() {
        return "mode=sentinel;password=" + getPassword();
    }

    @Override
    String getUrl() {
        // Clients are given the Sentinel's address; it tells them where mymaster is.
        return "127.0.0.1:" + sentinelPort;
    }
}
