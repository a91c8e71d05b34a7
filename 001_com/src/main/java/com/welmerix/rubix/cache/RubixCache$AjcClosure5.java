/*
 * AspectJ around closure around a RubixCache put that returns a boolean result.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.transform.AggregatedData;
import com.welmerix.rubix.util.QueryOptionalParam;

import java.util.LinkedHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixCache$AjcClosure5 extends AroundClosure {

	public RubixCache$AjcClosure5(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// run must return an Object, so the primitive boolean from put_aroundBody4 is boxed
		// through Conversions.booleanObject. Slots 3, 4 and 7 are unboxed to long.
		return Conversions.booleanObject(RubixCache.put_aroundBody4((RubixCache) state[0],
				(RubixCache) state[1], 
				(LinkedHashMap) state[2],
				Conversions.longValue(state[3]),
				Conversions.longValue(state[4]),
				(AggregatedData) state[5],
				(QueryOptionalParam) state[6],
				Conversions.longValue(state[7]), 
				(JoinPoint) state[8]));
	}
}
