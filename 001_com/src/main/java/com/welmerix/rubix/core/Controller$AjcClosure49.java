/*
 * Stores the twelve arguments of a getInstance overload that takes an extra String. run returns
 * the result of Controller.getInstance_aroundBody48 applied to them.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.TimeGranularity;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure49 extends AroundClosure
{

	public Controller$AjcClosure49(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// Follows the aroundBody44 closure but inserts a String at slot 9, which pushes the ICube
		// to slot 10 and the JoinPoint to slot 11. Slots 7 and 8 stay boxed booleans.
		Object state[] = ((Object [] ) (this.state));
		return Controller.getInstance_aroundBody48((Controller)state[0], (CacheIdentifier)state[1], (TimeGranularity)state[2], (CacheType)state[3], (String)state[4], (Collection)state[5], (Collection)state[6], (Conversions.booleanValue(state[7])), (Conversions.booleanValue(state[8])), (String)state[9], (ICube)state[10], (JoinPoint)state[11]);
	}
}
