/*
 * Lets the Logger aspect run getNameIdMapSizeBody through run and get its String back, with the
 * monitor and the join point as state.
 */
package com.welmerix.rubix.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RubixCacheMonitor$GetNameIdMapSizeClosure extends AroundClosure {

	public RubixCacheMonitor$GetNameIdMapSizeClosure(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object state[] = (Object[]) super.state;
		return RubixCacheMonitor.getNameIdMapSizeBody(
				(RubixCacheMonitor) state[0], (JoinPoint) state[1]);
	}
}
