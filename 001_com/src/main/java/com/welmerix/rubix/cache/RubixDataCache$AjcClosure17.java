/*
 * Unpacks the captured cache, try count and join point, reruns the primary-cache eviction with
 * that count, and returns its boolean boxed to the around advice.
 */
package com.welmerix.rubix.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixDataCache$AjcClosure17 extends AroundClosure {

	public RubixDataCache$AjcClosure17(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		return Conversions.booleanObject(RubixDataCache.evictFromPrimaryCache_aroundBody16((RubixDataCache)state[0],(RubixDataCache)state[1], Conversions.intValue(state[2]),(JoinPoint)state[3]));
	}
}
