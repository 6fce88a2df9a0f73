/*
 * Tests CacheProperties, which is built from a URL and a semicolon-separated key=value parameter
 * string. The URL scheme decides the cache type and whether TLS is on, and the host list is split
 * into host and port pairs. The parameters must include password and mode, while the numeric
 * settings fall back to defaults when absent. The TLS verification mode is parsed from a lowercase
 * name, and its default depends on whether TLS is on. getMandatoryParams supplies the two required
 * parameters so that each test can append the setting under test.
 */
package org.jalrenor.common.cache.models;

import io.lettuce.core.SslVerifyMode;

import org.apache.commons.lang3.tuple.Pair;
import org.testng.Assert;
import org.testng.annotations.Test;

public class CachePropertiesTest {

    @Test
    public void testGetCacheType() {
        // Both redis and rediss give the REDIS type; the extra s only switches TLS on.
        CacheProperties redis = new CacheProperties("redis://localhost:1234", getMandatoryParams() + "tlsVerificationMode=ca");
        Assert.assertEquals(redis.getCacheType(), CacheProperties.CacheType.REDIS);

        CacheProperties rediss = new CacheProperties("rediss://localhost:1234", getMandatoryParams() + "tlsVerificationMode=ca");
        Assert.assertEquals(rediss.getCacheType(), CacheProperties.CacheType.REDIS);
        Assert.assertEquals(rediss.isTlsEnabled(), true);

        // The memcached scheme gives MEMCACHED even with the same Redis-style parameters.
        CacheProperties memcached = new CacheProperties("memcached://localhost:1234", getMandatoryParams() + "tlsVerificationMode=ca");
        Assert.assertEquals(memcached.getCacheType(), CacheProperties.CacheType.MEMCACHED);
    }

    @Test
    public void testGetPassword() {
        CacheProperties password = new CacheProperties("memcached://localhost:1234", getMandatoryParams() + "tlsVerificationMode=ca");
        // The password is returned as the string given after password=.
        Assert.assertEquals(password.getPassword(), "1234");
        Assert.assertThrows("Parameter 'password' is not defined", IllegalArgumentException.class, () -> {
            // A mode alone is not enough: with password absent, construction throws
            // IllegalArgumentException.
            new CacheProperties("memcached://localhost:1234", "mode=cluster");
        });
    }

    @Test
    public void testClusterModeMandatory() {
        Assert.assertThrows("Parameter 'mode' is not defined", IllegalArgumentException.class, () -> {
            // With mode absent, construction fails the same way even when a password is given.
            new CacheProperties("redis://localhost:1234", "password=1234");
        });
    }

    @Test
    public void testGetMaxAllowedExpirySecs() {
        CacheProperties cacheProperties = new CacheProperties("redis://localhost:1234", getMandatoryParams() + "maxAllowedExpirySecs=1234");
        Assert.assertEquals(cacheProperties.getMaxAllowedExpirySecs(), 1234);
        CacheProperties defaultVal = new CacheProperties("redis://localhost:1234", getMandatoryParams());
        // Without maxAllowedExpirySecs the default is 86400, one day.
        Assert.assertEquals(defaultVal.getMaxAllowedExpirySecs(), 86400);
    }

    @Test
    public void testGetMaxConnections() {
        // The parameter is named maxOpenConnections while the getter is getMaxConnections; the
        // default is 50.
        CacheProperties cacheProperties = new CacheProperties("redis://localhost:1234", getMandatoryParams() + "maxOpenConnections=1234");
        Assert.assertEquals(cacheProperties.getMaxConnections(), 1234);
        CacheProperties defaultVal = new CacheProperties("redis://localhost:1234", getMandatoryParams());
        Assert.assertEquals(defaultVal.getMaxConnections(), 50);
    }

    @Test
    public void testGetMaxIdleConnections() {
        CacheProperties cacheProperties = new CacheProperties("redis://localhost:1234", getMandatoryParams() + "maxIdleConnections=1234");
        Assert.assertEquals(cacheProperties.getMaxIdleConnections(), 1234);
        CacheProperties defaultVal = new CacheProperties("redis://localhost:1234", getMandatoryParams());
        // The idle maximum also defaults to 50, the same as the open-connection limit.
        Assert.assertEquals(defaultVal.getMaxIdleConnections(), 50);
    }

    @Test
    public void testGetMinIdleConnections() {
        CacheProperties cacheProperties = new CacheProperties("redis://localhost:1234", getMandatoryParams() + "minIdleConnections=1234");
        Assert.assertEquals(cacheProperties.getMinIdleConnections(), 1234);
        CacheProperties defaultVal = new CacheProperties("redis://localhost:1234", getMandatoryParams());
        // The idle minimum defaults to 10.
        Assert.assertEquals(defaultVal.getMinIdleConnections(), 10);
    }

    @Test
    public void testIsTlsEnabled() {
        CacheProperties redis = new CacheProperties("redis://localhost:1234", getMandatoryParams() + "tlsVerificationMode=ca");
        Assert.assertEquals(redis.getCacheType(), CacheProperties.CacheType.REDIS);
        // A verification mode does not turn TLS on; only the rediss scheme does.
        Assert.assertEquals(redis.isTlsEnabled(), false);

        CacheProperties rediss = new CacheProperties("rediss://localhost:1234", getMandatoryParams() + "tlsVerificationMode=ca");
        Assert.assertEquals(rediss.getCacheType(), CacheProperties.CacheType.REDIS);
        Assert.assertEquals(rediss.isTlsEnabled(), true);
    }

    @Test
    public void testGetSslVerifyModeTlsDisabled() {
        CacheProperties ca = new CacheProperties("redis://localhost:1234", getMandatoryParams() + "tlsVerificationMode=ca");
        Assert.assertEquals(ca.getSslVerifyMode(), SslVerifyMode.CA);
        CacheProperties none = new CacheProperties("redis://localhost:1234", getMandatoryParams() + "tlsVerificationMode=none");
        Assert.assertEquals(none.getSslVerifyMode(), SslVerifyMode.NONE);
        CacheProperties full = new CacheProperties("redis://localhost:1234", getMandatoryParams() + "tlsVerificationMode=full");
        Assert.assertEquals(full.getSslVerifyMode(), SslVerifyMode.FULL);
        CacheProperties defaultVal = new CacheProperties("redis://localhost:1234", getMandatoryParams());
        // With TLS off and no tlsVerificationMode given, the mode is NONE.
        Assert.assertEquals(defaultVal.getSslVerifyMode(), SslVerifyMode.NONE);
    }

    @Test(expectedExceptions = IllegalArgumentException.class)
    public void testGetSslVerifyModeInvalid() {
        // An unknown verification name is rejected when the object is built, not when
        // getSslVerifyMode is called.
        new CacheProperties("redis://localhost:1234", getMandatoryParams() + "tlsVerificationMode=invalid");
    }

    @Test
    public void testGetSslVerifyModeTlsEnabled() {
        CacheProperties ca = new CacheProperties("rediss://localhost:1234", getMandatoryParams() + "tlsVerificationMode=ca");
        Assert.assertEquals(ca.getSslVerifyMode(), SslVerifyMode.CA);
        CacheProperties none = new CacheProperties("rediss://localhost:1234", getMandatoryParams() + "tlsVerificationMode=none");
        Assert.assertEquals(none.getSslVerifyMode(), SslVerifyMode.NONE);
        CacheProperties full = new CacheProperties("rediss://localhost:1234", getMandatoryParams() + "tlsVerificationMode=full");
        Assert.assertEquals(full.getSslVerifyMode(), SslVerifyMode.FULL);
        CacheProperties defaultVal = new CacheProperties("rediss://localhost:1234", getMandatoryParams());
        // With TLS on and no mode given, the default is FULL rather than NONE.
        Assert.assertEquals(defaultVal.getSslVerifyMode(), SslVerifyMode.FULL);
    }

    @Test
    public void testIsRedisSentinelSupport() {
        // The parameters are written out here because getMandatoryParams would set mode=cluster.
        CacheProperties sentinel = new CacheProperties("redis://localhost:1234", "password=1234;mode=sentinel");
        Assert.assertEquals(sentinel.isRedisSentinelSupport(), true);
    }

    @Test
    public void testIsRedisClusterSupport() {
        CacheProperties cluster = new CacheProperties("redis://localhost:1234", "password=1234;mode=cluster");
        Assert.assertEquals(cluster.isRedisClusterSupport(), true);
    }

    @Test
    public void testGetHostsAndPorts() {
        CacheProperties oneHost = new CacheProperties("redis://localhost:1234", "password=1234;mode=cluster");
        Assert.assertEquals(oneHost.getHostsAndPorts().size(), 1);
        // The port is compared as an Integer inside the Pair, so "1234" must be parsed to a
        // number.
        Assert.assertEquals(oneHost.getHostsAndPorts().stream().findFirst().get(), Pair.of("localhost", 1234));
        // Two ports on one host give two separate entries; anyMatch is used because entry order is
        // not asserted.
        CacheProperties sameHostTwoPorts = new CacheProperties("redis://localhost:1111,localhost:2222", "password=1234;mode=cluster");
        Assert.assertEquals(sameHostTwoPorts.getHostsAndPorts().size(), 2);
        Assert.assertTrue(sameHostTwoPorts.getHostsAndPorts().stream().anyMatch(p -> p.getLeft().equals("localhost") && p.getRight().equals(1111)));
        Assert.assertTrue(sameHostTwoPorts.getHostsAndPorts().stream().anyMatch(p -> p.getLeft().equals("localhost") && p.getRight().equals(2222)));
        CacheProperties twoHostsAndPorts = new CacheProperties("redis://host1:1111,host2:2222", "password=1234;mode=cluster");
        Assert.assertEquals(twoHostsAndPorts.getHostsAndPorts().size(), 2);
        Assert.assertTrue(twoHostsAndPorts.getHostsAndPorts().stream().anyMatch(p -> p.getLeft().equals("host1") && p.getRight().equals(1111)));
        Assert.assertTrue(twoHostsAndPorts.getHostsAndPorts().stream().anyMatch(p -> p.getLeft().equals("host2") && p.getRight().equals(2222)));
    }

    @Test
    public void testGetUrl() {
        CacheProperties twoHostsAndPorts = new CacheProperties("redis://host1:1111,host2:2222", "password=1234;mode=cluster");
        // getUrl returns the URL as given, comma-separated host list included.
        Assert.assertEquals(twoHostsAndPorts.getUrl(), "redis://host1:1111,host2:2222");
    }

    @Test
    public void testGetConnectionTimeout() {
        CacheProperties twoHostsAndPorts = new CacheProperties("redis://host1:1111,host2:2222", getMandatoryParams() + "connectionTimeoutMillis=123");
        // Shows the connection timeout is read from the parameter string in milliseconds, here
        // 123.
        Assert.assertEquals(twoHostsAndPorts.getConnectionTimeoutMillis(), 123);
    }

    @Test
    public void testGetTopologyRefreshDuration() {
        CacheProperties twoHostsAndPorts = new CacheProperties("redis://host1:1111,host2:2222", getMandatoryParams() + "topologyRefreshIntervalSecs=123");
        // Shows the topology refresh interval is read in seconds, here 123.
        Assert.assertEquals(twoHostsAndPorts.getTopologyRefreshIntervalSecs(), 123);
    }

    private String getMandatoryParams() {
        // The trailing semicolon lets callers append one more key=value pair directly.
        return "password=1234;mode=cluster;";
    }
}
