/*
 * Carries the fourteen arguments of a getCubeData call in an AroundClosure. run unpacks them and
 * returns whatever Controller.getCubeData_aroundBody2 returns.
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

public class Controller$AjcClosure3 extends AroundClosure
{

	public Controller$AjcClosure3(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// Uses the same slot layout as the closure for getCubeData_aroundBody0: two Controller
		// slots first, boxed longs at slots 6 and 7, a String at slot 10 and the JoinPoint last at
		// slot 13.
		Object state[] = ((Object [] ) (this.state));
		return Controller.getCubeData_aroundBody2((Controller)state[0], (Controller)state[1], (ICube)state[2], (LinkedHashMap)state[3], (Collection)state[4], (FilterRequest)state[5], (Conversions.longValue(state[6])), (Conversions.longValue(state[7])), (Collection)state[8], (Collection)state[9], (String)state[10], (RequestDataType)state[11], (QueryOptionalParam)state[12], (JoinPoint)state[13]);
	}
}
