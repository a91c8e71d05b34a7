/*
 * Carries the thirteen arguments of a getCubeData overload that takes a Set. run unpacks them and
 * returns the result of Controller.getCubeData_aroundBody4.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.Collection;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure5 extends AroundClosure
{

	public Controller$AjcClosure5(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// The LinkedHashMap-based closures put a map and a Collection at slots 3 and 4, but this
		// one has a single Set at slot 3. Every later slot therefore shifts down one: boxed longs
		// at slots 5 and 6, and the JoinPoint at slot 12.
		Object state[] = ((Object [] ) (this.state));
		return Controller.getCubeData_aroundBody4((Controller)state[0], (Controller)state[1], (ICube)state[2], (Set)state[3], (FilterRequest)state[4], (Conversions.longValue(state[5])), (Conversions.longValue(state[6])), (Collection)state[7], (Collection)state[8], (String)state[9], (RequestDataType)state[10], (QueryOptionalParam)state[11], (JoinPoint)state[12]);
	}
}
