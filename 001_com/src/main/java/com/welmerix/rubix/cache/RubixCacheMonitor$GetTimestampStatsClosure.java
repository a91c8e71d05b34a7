/*
 * Lets the Logger aspect run getTimestampStatsBody through run, and state holds the monitor at
 * index 0 and the join point at index 1.
 */
package com.welmerix.rubix.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RubixCacheMonitor$GetTimestampStatsClosure extends AroundClosure {

	public RubixCacheMonitor$GetTimestampStatsClosure(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object state[] = (Object[]) super.state;
		return RubixCacheMonitor.getTimestampStatsBody(
				(RubixCacheMonitor) state[0], (JoinPoint) state[1]);
	}
}
