package org.jalrenor.common.cache;

import org.jalrenor.common.cache.clients.memcached.MemcachedCacheClientImpl;
import org.jalrenor.common.cache.models.CacheProperties;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.wait.strategy.HostPortWaitStrategy;

public class MemcachedCacheBasedITest extends CacheITestBase {

    private GenericContainer container;

    @Override
    void startServiceContainer() {
        // Waits only until port 11211 is reachable before tests start.
        container = new GenericContainer("memcached")
                .withExposedPorts(11211)
                .waitingFor(new HostPortWaitStrategy());
        container.start();
    }


    @Override
    void stopServiceContainer() {
        container.stop();
    }

    @Override
    void initClient() {
        String connectionString =  "memcached://" + getUrl() ;
        // getPassword returns null here, so the parameter string holds the text "password=null".
        String params = "mode=single;password=" + getPassword();
        CacheProperties properties = new CacheProperties(connectionString, params);
        client = new MemcachedCacheClientImpl(properties);
    }


    @Override
    String getType() {
        return "memcached";
    }

    @Override
    String getUrl() {
        return container.getHost() + ":" + container.getMappedPort(11211);
    }

    @Override
    String getPassword() {
        return null;
    }
}
