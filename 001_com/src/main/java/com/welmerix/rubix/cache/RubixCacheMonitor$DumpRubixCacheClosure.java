/*
 * Holds the state of one dumpRubixCache request so that run can call dumpRubixCacheBody and hand
 * its dump string back to the Logger aspect.
 */
package com.welmerix.rubix.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixCacheMonitor$DumpRubixCacheClosure extends AroundClosure {

	public RubixCacheMonitor$DumpRubixCacheClosure(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object state[] = (Object[]) super.state;
		// Conversions unboxes the long and int slots, and the slot order must match
		// dumpRubixCache's state array.
		return RubixCacheMonitor.dumpRubixCacheBody((RubixCacheMonitor) state[0],
				(String) state[1], (String) state[2], (String) state[3],
				Conversions.longValue(state[4]), Conversions.longValue(state[5]),
				(String) state[6], Conversions.intValue(state[7]),
				(JoinPoint) state[8]);
	}
}
