/*
 * AspectJ around closure that calls RubixCache.convertToMemoryCacheCompactObject_aroundBody6 with
 * a map and the join point, then always returns null.
 */
package com.welmerix.rubix.cache;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RubixCache$AjcClosure7 extends AroundClosure {

	public RubixCache$AjcClosure7(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		RubixCache.convertToMemoryCacheCompactObject_aroundBody6(
				(RubixCache) state[0],
				(RubixCache) state[1], 
				(Map) state[2],
				(JoinPoint) state[3]);
		return null;
	}
}
