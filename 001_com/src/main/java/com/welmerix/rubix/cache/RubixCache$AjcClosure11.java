/*
 * AspectJ around closure for a RubixCache get path. run casts each slot of the state array
 * captured at construction, in a fixed order, and returns whatever RubixCache.get_aroundBody10
 * returns.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixCache$AjcClosure11 extends AroundClosure {

	public RubixCache$AjcClosure11(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slots 3 and 4 are unboxed to long through Conversions, so they must hold numbers. Slot
		// 10 is the join point.
		return RubixCache.get_aroundBody10((RubixCache) state[0],
				(RubixCache) state[1], (LinkedHashMap) state[2],
				Conversions.longValue(state[3]),
				Conversions.longValue(state[4]),
				(FilterRequest) state[5], (Collection) state[6],
				(Collection) state[7],
				(RequestDataType) state[8],
				(QueryOptionalParam) state[9],
				(JoinPoint) state[10]);
	}
}
