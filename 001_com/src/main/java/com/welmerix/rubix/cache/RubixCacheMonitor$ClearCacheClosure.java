/*
 * Holds the state of one clearCache request so that run can call clearCacheBody when the Logger
 * aspect proceeds.
 */
package com.welmerix.rubix.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RubixCacheMonitor$ClearCacheClosure extends AroundClosure {

	public RubixCacheMonitor$ClearCacheClosure(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object state[] = (Object[]) super.state;
		// The slot order must match the state array that clearCache builds, and run ignores args.
		RubixCacheMonitor.clearCacheBody((RubixCacheMonitor) state[0],
				(String) state[1], (String) state[2], (String) state[3],
				(String) state[4], (JoinPoint) state[5]);
		return null;
	}
}
