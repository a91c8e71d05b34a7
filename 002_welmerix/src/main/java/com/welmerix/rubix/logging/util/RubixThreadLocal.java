/*
 * Holds one LoggingInfoWrapper per thread. After unset, get on that thread returns null until set
 * is called again.
 */
package com.welmerix.rubix.logging.util;

public class RubixThreadLocal {

	public static final ThreadLocal<LoggingInfoWrapper> userThreadLocal = new ThreadLocal<LoggingInfoWrapper>();

    public static void set(LoggingInfoWrapper user) {
        userThreadLocal.set(user);
    }

    public static void unset() {
        userThreadLocal.remove();
    }

    public static LoggingInfoWrapper get() {
        return userThreadLocal.get();
    }
}
