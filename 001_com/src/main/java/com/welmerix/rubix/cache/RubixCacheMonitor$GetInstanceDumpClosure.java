/*
 * Runs the RubixCacheFactory.getInstance lookup that dumpRubixCacheBody makes, so that lookup
 * reaches Logger.aspectOf().traceInput as a join point of its own and not as a direct call.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.ICube;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixCacheMonitor$GetInstanceDumpClosure extends AroundClosure {

	public RubixCacheMonitor$GetInstanceDumpClosure(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object state[] = (Object[]) super.state;
		// The eleven slots follow dumpRubixCacheBody's state array, the two boolean slots are
		// unboxed, and the collections stay raw.
		return RubixCacheMonitor.getInstanceDumpBody(
				(RubixCacheMonitor) state[0], (CacheIdentifier) state[1],
				(TimeGranularity) state[2], (CacheType) state[3],
				(String) state[4], (Collection) state[5], (Collection) state[6],
				Conversions.booleanValue(state[7]),
				Conversions.booleanValue(state[8]), (ICube) state[9],
				(JoinPoint) state[10]);
	}
}
