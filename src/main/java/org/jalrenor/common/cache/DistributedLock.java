/*
 * Holds a lock name and a release callback; closing the lock passes the name to that callback, so
 * try-with-resources releases it on exit.
 */
package org.jalrenor.common.cache;

import java.util.function.Consumer;

public class DistributedLock implements AutoCloseable {
    private final String name;
    private final Consumer<String> unlocker;

    public DistributedLock(String name, Consumer<String> unlocker) {
        this.name = name;
        this.unlocker = unlocker;
    }

    /**
     * Unlock the lock.
     *
     * @throws Exception
     */
    @Override
    public void close() throws Exception {
        unlocker.accept(name);
    }
}
