/*
 * Holds one process-wide MTCacheImpl and hands it out from two synchronized factory methods. One
 * builds the cache client from a connection string and parameters, and the other wraps a
 * CacheClient the caller supplies. Whichever method runs first creates the instance, and every
 * later call of either method returns that same instance and ignores its arguments.
 */
package org.jalrenor.common.cache;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MTCacheBuilder {
    /**
     * mt cache Instance
     */
    private static MTCacheImpl mtCache;

    private MTCacheBuilder() {
    }

    public static synchronized MTCacheImpl build(@NonNull String connectionString, @NonNull String parameters,
            Supplier<@NonNull Optional<String>> tenantIdSupplier, @NonNull String serviceType) {
        // Both methods lock the class, so threads racing on the first call still create only one
        // instance. A later call with a different client or serviceType gets the existing cache
        // unchanged.
        if (mtCache == null) {
            log.info("initialize new MTCache with connection string");
            mtCache = new MTCacheImpl(connectionString, parameters, tenantIdSupplier, serviceType);
        } else {
            log.debug("MTCache already exists, return current MTCache");
        }
        return mtCache;
    }

    public static synchronized MTCacheImpl build(@NonNull CacheClient client, Supplier<@NonNull Optional<String>> tenantIdSupplier,
            @NonNull String serviceType) {
        if (mtCache == null) {
            log.info("initialize new MTCache with given client: {}", client);
            mtCache = new MTCacheImpl(client, tenantIdSupplier, serviceType);
        } else {
            log.info("MTCache already exists, return current MTCache");
        }
        return mtCache;
    }
}
