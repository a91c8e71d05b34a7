/*
 * Keeps the eight arguments of a populateDimensionSetFromDAO call and, on run, passes them to
 * Controller.populateDimensionSetFromDAO_aroundBody16, returning its result.
 */
package com.welmerix.rubix.core;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure17 extends AroundClosure
{

	public Controller$AjcClosure17(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// Slots 4 and 5 are boxed longs, turned back into primitives before the call.
		Object state[] = ((Object [] ) (this.state));
		return Controller.populateDimensionSetFromDAO_aroundBody16((Controller)state[0], (Controller)state[1], (ICube)state[2], (Collection)state[3], (Conversions.longValue(state[4])), (Conversions.longValue(state[5])), (String)state[6], (JoinPoint)state[7]);
	}
}
