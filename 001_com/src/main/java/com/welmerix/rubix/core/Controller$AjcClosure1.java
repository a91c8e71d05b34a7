/*
 * Carries the fourteen arguments of one getCubeData call inside an AroundClosure. When run, it
 * unpacks them and returns whatever Controller.getCubeData_aroundBody0 returns, unchanged.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure1 extends AroundClosure
{

	/**
	 * The array becomes the closure's state, and its slot order is the contract run depends on.
	 */
	public Controller$AjcClosure1(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// run reads the stored state, not its own args parameter. Slots 6 and 7 are boxed longs
		// that Conversions.longValue unwraps. A slot of the wrong type fails its cast with
		// ClassCastException.
		Object state[] = ((Object [] ) (this.state));
		return Controller.getCubeData_aroundBody0((Controller)state[0], (Controller)state[1], (ICube)state[2], (LinkedHashMap)state[3], (Collection)state[4], (FilterRequest)state[5], (Conversions.longValue(state[6])), (Conversions.longValue(state[7])), (Collection)state[8], (Collection)state[9], (String)state[10], (RequestDataType)state[11], (QueryOptionalParam)state[12], (JoinPoint)state[13]);
	}
}
