/*
 * Stores the eleven arguments of a getInstance call whose first argument is a CacheIdentifier. run
 * unpacks them and returns the result of Controller.getInstance_aroundBody44.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.TimeGranularity;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure45 extends AroundClosure
{

	public Controller$AjcClosure45(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// Slots 7 and 8 are boxed booleans unwrapped with Conversions.booleanValue. The ICube sits
		// at slot 9, just before the JoinPoint at slot 10.
		Object state[] = ((Object [] ) (this.state));
		return Controller.getInstance_aroundBody44((Controller)state[0], (CacheIdentifier)state[1], (TimeGranularity)state[2], (CacheType)state[3], (String)state[4], (Collection)state[5], (Collection)state[6], (Conversions.booleanValue(state[7])), (Conversions.booleanValue(state[8])), (ICube)state[9], (JoinPoint)state[10]);
	}
}
