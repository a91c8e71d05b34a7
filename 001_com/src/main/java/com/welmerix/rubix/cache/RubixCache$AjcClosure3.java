/*
 * AspectJ around closure that passes the captured state to
 * RubixCache.convertToAggregateCds_aroundBody2 and returns its result.
 */
package com.welmerix.rubix.cache;

import java.util.Collection;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixCache$AjcClosure3 extends AroundClosure {

	public RubixCache$AjcClosure3(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slots 2 and 3 are unboxed to long and are followed by a map, two collections and the
		// join point at slot 7.
		return RubixCache.convertToAggregateCds_aroundBody2((RubixCache) state[0],
						(RubixCache) state[1], 
						Conversions.longValue(state[2]),
						Conversions.longValue(state[3]),
						(Map) state[4], (Collection) state[5], (Collection) state[6], (JoinPoint) state[7]);
	}
}
