/*
 * Unpacks the captured cache and join point, reruns the no-argument primary-cache eviction, and
 * gives the advice its boolean result as a boxed object.
 */
package com.welmerix.rubix.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixDataCache$AjcClosure7 extends AroundClosure {

	public RubixDataCache$AjcClosure7(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		return Conversions.booleanObject(RubixDataCache.evictFromPrimaryCache_aroundBody6((RubixDataCache)state[0],(RubixDataCache)state[1],(JoinPoint)state[2]));
	}
}
