package org.jalrenor.common.cache;

import org.jalrenor.common.cache.clients.memcached.MemcachedCacheClientImpl;
import org.jalrenor.common.cache.models.CacheProperties;

public class MemcachedCacheBasedITest extends CacheITestBase {

    private int port;

    @Override
    void startCacheServers() {
        // Waits only until the port is reachable before tests start. Run as root, memcached
        // refuses to start without -u.
        port = freePort();
        startServer(port, "memcached", "-u", "root", "-l", "127.0.0.1", "-p", String.valueOf(port));
    }


    @Override
    void stopCacheServers() {
        stopServers();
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
        return "127.0.0.1:" + port;
    }

    @Override
    String getPassword() {
        return null;
    }
}
