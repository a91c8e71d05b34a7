/*
 * Holds the captured arguments of a three-argument cache put and, when AspectJ around advice
 * proceeds, unpacks them from the state array and replays the put, returning null.
 */
package com.welmerix.rubix.cache;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixDataCache$AjcClosure1 extends AroundClosure {

	public RubixDataCache$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		RubixDataCache.put_aroundBody0((RubixDataCache)state[0],(RubixDataCache)state[1],state[2] ,(Map)state[3] ,Conversions.booleanValue(state[4]),(JoinPoint)state[5]);
		return null;
	}
}
