/*
 * AspectJ around closure whose run unpacks the captured state array and calls
 * RubixCache.initPut_aroundBody0 with the two cache objects, the key, the map and the join point.
 * It always returns null.
 */
package com.welmerix.rubix.cache;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RubixCache$AjcClosure1 extends AroundClosure {

	public RubixCache$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		RubixCache.initPut_aroundBody0((RubixCache) state[0],
				(RubixDataCache) state[1], state[2],
				(Map) state[3], (JoinPoint) state[4]);
		return null;
	}
}
