/*
 * Builds immutable cache settings from a connection string and a parameter string, both handed to
 * ConnectionStringParser. The constructor reads the cache type, the password and the mode, which
 * are mandatory, and the host/port set. Each numeric option falls back to a default when absent.
 * The SSL verification mode is worked out from the TLS flag that has already been read, so the
 * assignment order inside the constructor matters.
 */
package org.jalrenor.common.cache.models;

import io.lettuce.core.SslVerifyMode;

import java.util.Arrays;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.common.cache.utils.ConnectionStringParser;

@Getter
@SuppressWarnings({"unused"})
public class CacheProperties {
    // 86400 seconds, one day, serves both as the default expiry and as the upper bound that the
    // constructor enforces.
    public static final int DEFAULT_KEY_EXPIRY = 60 * 60 * 24;
    private static final int DEFAULT_MAX_CONNECTION = 50;
    private static final int DEFAULT_MIN_IDLE_CONNECTIONS = 10;
    private static final int DEFAULT_CONNECTION_TIMEOUT_MSEC = 2000;
    private static final int DEFAULT_COMMAND_TIMEOUT_MSEC = 2000;
    private static final int DEFAULT_TOPOLOGY_REFRESH_INTERVAL_SEC = 60;
    private static final long DEFAULT_SCAN_BATCH_LIMIT = 200L;
    private static final String CACHE_PASSWORD_KEY = "password";
    public static final String MAX_ALLOWED_EXPIRY_SECS_KEY = "maxAllowedExpirySecs";
    private static final String MODE_KEY = "mode";
    private static final String MAX_CONNECTIONS_KEY = "maxOpenConnections";
    private static final String MAX_IDLE_CONNECTIONS_KEY = "maxIdleConnections";
    private static final String MIN_IDLE_CONNECTIONS_KEY = "minIdleConnections";
    private static final String CONNECTION_TIMEOUT_MSEC_KEY = "connectionTimeoutMillis";
    private static final String COMMAND_TIMEOUT_MSEC_KEY = "commandTimeoutMillis";
    private static final String TOPOLOGY_REFRESH_INTERVAL_SEC_KEY = "topologyRefreshIntervalSecs";
    private static final String TLS_VERIFICATION_MODE = "tlsVerificationMode";
    private static final String SCAN_BATCH_LIMIT_KEY = "scanBatchLimit";
    private final CacheType cacheType;
    private final String password;
    private final int maxAllowedExpirySecs;
    private final int maxConnections;
    private final int minIdleConnections;
    private final int maxIdleConnections;
    private final boolean tlsEnabled;
    private final SslVerifyMode sslVerifyMode;
    private final String url;
    // These two flags are package-private and non-final; the mode branch below sets them, and
    // Lombok exposes them as isRedisSentinelSupport and isRedisClusterSupport.
    boolean redisSentinelSupport;
    boolean redisClusterSupport;
    @Getter(AccessLevel.NONE)
    private final Set<Pair<String, Integer>> clusterNodes;
    private final int connectionTimeoutMillis;
    private final int topologyRefreshIntervalSecs;
    private final long commandTimeoutMillis;
    private final long scanBatchLimit;

    public CacheProperties(String connectionString, String parameters) {
        ConnectionStringParser parser = new ConnectionStringParser(connectionString, parameters);
        this.cacheType = CacheType.parse(parser.getCacheType());
        this.password = parser.getMandatoryParam(CACHE_PASSWORD_KEY);
        // A non-numeric value throws NumberFormatException. Only the upper bound is checked, so
        // 90000 is rejected while zero or negative values pass.
        int maxAllowedExpiry = Integer.parseInt(parser.getParamOrDefault(MAX_ALLOWED_EXPIRY_SECS_KEY, String.valueOf(DEFAULT_KEY_EXPIRY)));
        if (maxAllowedExpiry > DEFAULT_KEY_EXPIRY) {
            throw new IllegalArgumentException("The maximum allowed expiry is: " + DEFAULT_KEY_EXPIRY);
        }
        this.maxAllowedExpirySecs = maxAllowedExpiry;
        String mode = parser.getMandatoryParam(MODE_KEY);
        // Mode matching ignores case. For "single" both flags end up false, since booleans start
        // false. Any other mode string leaves both false and raises no error.
        if (mode.equalsIgnoreCase("cluster")) {
            redisClusterSupport = true;
            redisSentinelSupport = false;
        } else if (mode.equalsIgnoreCase("sentinel")) {
            redisSentinelSupport = true;
            redisClusterSupport = false;
        } else if (mode.equalsIgnoreCase("single")) {
            redisClusterSupport = false;
        }

        this.clusterNodes = parser.getHostsAndPorts();
        this.maxConnections = Integer.parseInt(parser.getParamOrDefault(MAX_CONNECTIONS_KEY, String.valueOf(DEFAULT_MAX_CONNECTION)));
        // When absent, the idle maximum defaults to DEFAULT_MAX_CONNECTION (50), so it equals the
        // default open-connection limit.
        this.maxIdleConnections = Integer.parseInt(parser.getParamOrDefault(MAX_IDLE_CONNECTIONS_KEY, String.valueOf(DEFAULT_MAX_CONNECTION)));
        this.minIdleConnections = Integer.parseInt(parser.getParamOrDefault(MIN_IDLE_CONNECTIONS_KEY, String.valueOf(DEFAULT_MIN_IDLE_CONNECTIONS)));
        this.tlsEnabled = parser.tlsEnabled();
        this.url = connectionString;
        this.connectionTimeoutMillis = Integer.parseInt(parser.getParamOrDefault(CONNECTION_TIMEOUT_MSEC_KEY, String.valueOf(DEFAULT_CONNECTION_TIMEOUT_MSEC)));
        this.topologyRefreshIntervalSecs = Integer.parseInt(parser.getParamOrDefault(TOPOLOGY_REFRESH_INTERVAL_SEC_KEY, String.valueOf(DEFAULT_TOPOLOGY_REFRESH_INTERVAL_SEC)));
        // This must run after tlsEnabled is assigned, because it reads the field to choose the
        // default verification mode.
        this.sslVerifyMode = getSslVerifyMode(parser, tlsEnabled);
        // The value is parsed as an int and widened to long, so values beyond int range throw
        // NumberFormatException.
        this.commandTimeoutMillis = Integer.parseInt(parser.getParamOrDefault(COMMAND_TIMEOUT_MSEC_KEY, String.valueOf(DEFAULT_COMMAND_TIMEOUT_MSEC)));
        this.scanBatchLimit = Long.parseLong(parser.getParamOrDefault(SCAN_BATCH_LIMIT_KEY, String.valueOf(DEFAULT_SCAN_BATCH_LIMIT)));
    }

    // The default is FULL with TLS on and NONE with it off; an explicit value overrides either.
    // The value is upper-cased before lookup, so "ca" resolves to CA, and an unknown name throws
    // IllegalArgumentException from valueOf.
    private SslVerifyMode getSslVerifyMode(ConnectionStringParser parser, boolean tlsEnabled) {
        if (tlsEnabled) {
            return SslVerifyMode.valueOf(parser.getParamOrDefault(TLS_VERIFICATION_MODE, SslVerifyMode.FULL.name()).toUpperCase());
        }
        return SslVerifyMode.valueOf(parser.getParamOrDefault(TLS_VERIFICATION_MODE, SslVerifyMode.NONE.name()).toUpperCase());
    }

    // Lombok's getter is suppressed for clusterNodes, so the set is exposed under this name
    // instead; it returns the set the parser produced.
    public Set<Pair<String, Integer>> getHostsAndPorts() {
        return clusterNodes;
    }

    @Getter
    @RequiredArgsConstructor
    public enum CacheType {
        REDIS("Redis"),
        MEMCACHED("Memcached");

        private final String cacheName;

        /**
         * The input is compared, ignoring case, with the constant name (toString is not
         * overridden), not with cacheName. "redis" and "REDIS" map to REDIS. Null or unknown input
         * matches nothing and throws IllegalArgumentException.
         */
        public static CacheType parse(String cacheType) {
            return Arrays.stream(CacheType.values())
                    .filter(t -> t.toString().equalsIgnoreCase(cacheType))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Cache type '" + cacheType + "' is not supported"));
        }
    }
}
