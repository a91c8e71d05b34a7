/*
 * AspectJ around closure for Controller.getInstance. run() reads eleven slots from the stored
 * state array and unboxes the two flags in slots 7 and 8 with Conversions.booleanValue. It passes
 * the values in the same order to getInstance_aroundBody8 and returns what that call returns.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.TimeGranularity;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure9 extends AroundClosure {

	public Controller$AjcClosure9(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = ((Object[])this.state);
		Controller target = (Controller)state[0];
		CacheIdentifier identifier = (CacheIdentifier)state[1];
		TimeGranularity timeGranularity = (TimeGranularity)state[2];
		CacheType cacheType = (CacheType)state[3];
		String cubeName = (String)state[4];
		Collection startEndTime = (Collection)state[5];
		Collection requestBufferCollection = (Collection)state[6];
		boolean firstFlag = Conversions.booleanValue(state[7]);
		boolean secondFlag = Conversions.booleanValue(state[8]);
		ICube cube = (ICube)state[9];
		JoinPoint joinPoint = (JoinPoint)state[10];
		// Slot 0 is the Controller instance the body runs on and slot 10 is the join point;
		// shifting any slot breaks every cast above.
		Object result = Controller.getInstance_aroundBody8(target, identifier, timeGranularity, cacheType, cubeName, startEndTime, requestBufferCollection, firstFlag, secondFlag, cube, joinPoint);
		return result;
	}
}
