/*
 * AspectJ around closure that calls RubixCache.put_aroundBody8 and always returns null.
 */
package com.welmerix.rubix.cache;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixCache$AjcClosure9 extends AroundClosure {

	public RubixCache$AjcClosure9(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 4 is unboxed to a primitive boolean, so it must hold a Boolean.
		RubixCache.put_aroundBody8((RubixCache) state[0],
				(RubixDataCache) state[1], state[2],
				(Map) state[3], Conversions.booleanValue(state[4]),
				(JoinPoint) state[5]);
		return null;
	}
}
