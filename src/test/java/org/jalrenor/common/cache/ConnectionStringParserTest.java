package org.jalrenor.common.cache;

import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.common.cache.models.CacheProperties;
import org.jalrenor.common.cache.utils.ConnectionStringParser;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Unit tests for {@link ConnectionStringParser}.
 * Validates parsing of various Redis/Memcached connection strings and parameters.
 */
public class ConnectionStringParserTest {

    @Test
    void testGetHostsAndPortsInvalidMatcher() {
        try {
            new ConnectionStringParser("@$%@invalid", "invalid");
            Assert.fail("Should have thrown an exception");
        } catch (IllegalArgumentException e) {
            // The expected message must match the parser's text exactly, including the escaped
            // regex.
            Assert.assertEquals(e.getMessage(), "cannot parse connection string, please match regex: '^(memcached|redis|rediss):\\/\\/(.*?)(?=\\?|$)'");
        }
    }

    @Test
    public void testGetHostsAndPortsRedis() {
        ConnectionStringParser parser = new ConnectionStringParser("redis://host1:1111,host2:2222", "param1=value1;param2=value2");
        Set<Pair<String, Integer>> hostsAndPorts = parser.getHostsAndPorts();
        Assert.assertEquals(hostsAndPorts.size(), 2);
        Assert.assertEquals(hostsAndPorts.stream().filter(a -> a.getLeft().equals("host1")).findFirst().get().getRight(), Integer.valueOf(1111));
        Assert.assertEquals(hostsAndPorts.stream().filter(a -> a.getLeft().equals("host2")).findFirst().get().getRight(), Integer.valueOf(2222));
        Assert.assertEquals(parser.getCacheType(), CacheProperties.CacheType.REDIS.getCacheName().toLowerCase());
    }

    @Test
    public void testGetHostsAndPortsMemcachedInvalid() {
        try {
            ConnectionStringParser parser = new ConnectionStringParser("memcached://host1:1111,host2:2222", "param1=value1;param2=value2");
            parser.getHostsAndPorts();
            Assert.fail("Should have thrown an exception");
        } catch (IllegalArgumentException e) {
            Assert.assertEquals(e.getMessage(), "does not support more than one host in memcached");
        }
    }

    @Test
    public void testGetHostsAndPortsMemcached() {
        ConnectionStringParser parser = new ConnectionStringParser("memcached://host1:1111", "param1=value1;param2=value2");
        Set<Pair<String, Integer>> hostsAndPorts = parser.getHostsAndPorts();
        Assert.assertEquals(hostsAndPorts.size(), 1);
        Assert.assertEquals(hostsAndPorts.stream().findFirst().get().getRight(), Integer.valueOf(1111));
        Assert.assertEquals(hostsAndPorts.stream().findFirst().get().getLeft(), "host1");
        Assert.assertEquals(parser.getCacheType(), CacheProperties.CacheType.MEMCACHED.getCacheName().toLowerCase());
    }

    @Test
    void testGetHostsAndPortsInvalid() {
        try {
            ConnectionStringParser parser = new ConnectionStringParser("invalid", "param1=value1;param2=value2");
            parser.getHostsAndPorts();
            Assert.fail("Should have thrown an exception");
        } catch (IllegalArgumentException e) {
            Assert.assertEquals(e.getMessage(), "cannot parse connection string, please match regex: '^(memcached|redis|rediss):\\/\\/(.*?)(?=\\?|$)'");
        }
    }

    @Test
    public void testTlsEnabled() {
        ConnectionStringParser parser = new ConnectionStringParser("redis://host1:1111,host2:2222", "param1=value1;param2=value2");
        Assert.assertFalse(parser.tlsEnabled());
        parser = new ConnectionStringParser("rediss://host1:1111,host2:2222", "param1=value1;param2=value2");
        Assert.assertTrue(parser.tlsEnabled());
    }


    @Test
    public void testGetParamOrDefault() {
        ConnectionStringParser parser = new ConnectionStringParser("redis://host1:1111,host2:2222", "param1=value1;param2=value2");
        Assert.assertEquals(parser.getParamOrDefault("param1", "default"), "value1");
        Assert.assertEquals(parser.getParamOrDefault("param3", "default"), "default");
    }

    @Test
    public void testGetMandatoryParam() {
        ConnectionStringParser parser = new ConnectionStringParser("redis://host1:1111,host2:2222", "param1=value1;param2=value2");
        Assert.assertEquals(parser.getMandatoryParam("param1"), "value1");
        try {
            parser.getMandatoryParam("param3");
            Assert.fail("Should have thrown an exception");
        } catch (IllegalArgumentException e) {
            Assert.assertEquals(e.getMessage(), "Parameter 'param3' is not defined");
        }
    }


    @Test
    public void testGetConnectionString() {
        String connectionString = "redis://host1:1111,host2:2222";
        ConnectionStringParser parser = new ConnectionStringParser(connectionString, "param1=value1;param2=value2");
        Assert.assertEquals(parser.getConnectionString(), connectionString);
    }

    @Test
    public void testParamsAreDecoded() {
        String connectionString = "redis://host1:1111,host2:2222";
        // Parameters are given URL-encoded; %3D decodes to '=', so the parser must decode before
        // splitting name from value.
        ConnectionStringParser parser = new ConnectionStringParser(connectionString, "password%3Dmypass;mode%3Dcluster");
        Assert.assertEquals(parser.getMandatoryParam("password"), "mypass");
        Assert.assertEquals(parser.getMandatoryParam("mode"), "cluster");
    }
}
