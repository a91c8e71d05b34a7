/*
 * Holds one ISqlInputConfig per thread; unset removes it, so a pooled thread does not carry it
 * into its next task.
 */
package com.welmerix.rubix.sql.query;

import com.welmerix.rubix.sql.core.ISqlInputConfig;

public class SqlThreadLocal {

	public static final ThreadLocal<ISqlInputConfig> userThreadLocal = new ThreadLocal<ISqlInputConfig>();
	 
	public static void set(ISqlInputConfig user) {
		userThreadLocal.set(user);
	}
 
	public static void unset() {
		userThreadLocal.remove();
	}
 
	public static ISqlInputConfig get() {
		return userThreadLocal.get();
	}
}
