/*
 * Lets the Logger aspect run flushAllCacheToDiskBody through run, with the monitor and the join
 * point kept as state.
 */
package com.welmerix.rubix.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RubixCacheMonitor$FlushAllCacheToDiskClosure extends
		AroundClosure {

	public RubixCacheMonitor$FlushAllCacheToDiskClosure(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object state[] = (Object[]) super.state;
		RubixCacheMonitor.flushAllCacheToDiskBody((RubixCacheMonitor) state[0],
				(JoinPoint) state[1]);
		// The body returns nothing, so run returns null.
		return null;
	}
}
