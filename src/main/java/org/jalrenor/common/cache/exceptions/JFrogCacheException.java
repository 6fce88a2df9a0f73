/*
 * Unchecked exception for cache failures, built from a message, a message with a cause, or an
 * exception.
 */
package org.jalrenor.common.cache.exceptions;

public class JFrogCacheException extends RuntimeException {

    public JFrogCacheException(String message) {
        super(message);
    }

    public JFrogCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passing only the cause makes the message the cause's toString, as Throwable(Throwable) does.
     */
    public JFrogCacheException(Exception e) {
        super(e);
    }
}
