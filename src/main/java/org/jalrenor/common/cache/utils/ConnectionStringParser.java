package org.jalrenor.common.cache.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;

public class ConnectionStringParser {

    /**
     * Accepts only the memcached, redis and rediss schemes. Group 2 captures the text after "://",
     * which getHostsAndPorts splits into endpoints.
     */
    private static final Pattern CONNECT_STRING_PATTERN = Pattern.compile("^(memcached|redis|rediss):\\/\\/(.*)(?=\\?|$)");

    public static final String CANNOT_PARSE = "cannot parse connection string, please match regex: '^(memcached|redis|rediss):\\/\\/(.*?)(?=\\?|$)'";

    public static final String REDIS = "redis";
    public static final String MEMCACHED = "memcached";

    private final String connectionString;
    private final String params;

    public ConnectionStringParser(final String connectionString, final String params) {
        validate(connectionString, params);

        try {
            this.connectionString = connectionString;
            // Decoding happens before getParam splits on ';', so an encoded "%3B" becomes a
            // separator and "+" becomes a space.
            this.params = URLDecoder.decode(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JFrogCacheException("could not decode parameters for connection string", e);
        }
    }

    /**
     * Runs before any field is assigned, so a blank input or a scheme the pattern rejects stops
     * construction with IllegalArgumentException.
     */
    private void validate(final String connectionString, final String params) {
        if (StringUtils.isBlank(connectionString)) {
            throw new IllegalArgumentException("connection string cannot be null or empty");
        }

        if (StringUtils.isBlank(params)) {
            throw new IllegalArgumentException("parameters for connection string cannot be null or empty");
        }

        final Matcher matcher = CONNECT_STRING_PATTERN.matcher(connectionString);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(CANNOT_PARSE);
        }
    }

    public Set<Pair<String, Integer>> getHostsAndPorts() {
        final Set<Pair<String, Integer>> hostsAndPorts = new HashSet<>();

        final Matcher matcher = CONNECT_STRING_PATTERN.matcher(connectionString);

        if (!matcher.matches()) {
            throw new IllegalArgumentException(CANNOT_PARSE);
        }

        // This prefix test also catches "rediss", so TLS strings take the redis branch.
        if (connectionString.startsWith(REDIS)) {
            final String hosts = matcher.group(2);
            final String[] hostPortPairs = hosts.split(",");
            for (String hostPortPair : hostPortPairs) {
                // A host that itself contains ':' yields more than two parts and is rejected.
                final String[] parts = hostPortPair.split(":");
                if (parts.length != 2) {
                    throw new IllegalArgumentException("host and port are not in a valid format host:port");
                }
                final Pair<String, Integer> pair = Pair.of(parts[0], Integer.parseInt(parts[1]));
                hostsAndPorts.add(pair);
            }
        } else if (connectionString.startsWith(MEMCACHED)) {
            final String hosts = matcher.group(2);
            final String[] hostPortPairs = hosts.split(",");

            if (hostPortPairs.length > 1) {
                throw new IllegalArgumentException("does not support more than one host in memcached");
            }

            final String[] parts = hostPortPairs[0].split(":");
            if (parts.length != 2) {
                throw new IllegalArgumentException("host and port are not in a valid format host:port");
            }
            final Pair<String, Integer> pair = Pair.of(parts[0], Integer.parseInt(parts[1]));
            hostsAndPorts.add(pair);
        }

        return hostsAndPorts;
    }

    public boolean tlsEnabled() {
        return connectionString.startsWith("rediss");
    }

    public String getParamOrDefault(String param, String defaultVal) {
        String paramValue = getParam(param);

        if (paramValue == null) {
            return defaultVal;
        }
        return paramValue;
    }

    public String getMandatoryParam(String param) {
        String paramValue = getParam(param);

        if (paramValue == null) {
            throw new IllegalArgumentException(String.format("Parameter '%s' is not defined", param));
        }
        return paramValue;
    }

    /**
     * Returns the value of the first ';'-separated entry that begins with paramName plus "=", or
     * null if none does. For "timeout=5;db=2", getParam("db") gives "2". A later duplicate of a
     * name is ignored.
     */
    private String getParam(String paramName) {
        String queryParamValue = null;
        for (String param : params.split(";")) {
            if (param.startsWith(paramName + "=")) {
                // keep everything after the first '=' so values may contain '='
                queryParamValue = param.substring(paramName.length() + 1);
                break;
            }
        }
        return queryParamValue;
    }

    public String getConnectionString() {
        return connectionString;
    }

    /**
     * "rediss" strings report "redis" because of the prefix test. Use tlsEnabled to tell the two
     * apart.
     */
    public String getCacheType() {
        if (connectionString.startsWith(REDIS)) {
            return REDIS;
        } else if (connectionString.startsWith(MEMCACHED)) {
            return MEMCACHED;
        }
        return "unsupported";
    }
}
