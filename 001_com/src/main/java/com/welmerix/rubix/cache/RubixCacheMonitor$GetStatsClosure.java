/*
 * Lets the Logger aspect run getStatsBody through run, and state holds the monitor and the join
 * point.
 */
package com.welmerix.rubix.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RubixCacheMonitor$GetStatsClosure extends AroundClosure {

	public RubixCacheMonitor$GetStatsClosure(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object state[] = (Object[]) super.state;
		return RubixCacheMonitor.getStatsBody((RubixCacheMonitor) state[0],
				(JoinPoint) state[1]);
	}
}
