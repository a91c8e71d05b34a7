/*
 * Packs the twelve arguments of a tryGet call into an AroundClosure. run unpacks them, calls
 * Controller.tryGet_aroundBody10 and passes its result back.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure11 extends AroundClosure
{

	/**
	 * The array is kept as state until run is called.
	 */
	public Controller$AjcClosure11(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// Slot order is fixed: Controller, RubixCache and LinkedHashMap first, then two boxed
		// longs at slots 3 and 4, then the request objects and a Map, with the JoinPoint last at
		// slot 11. A slot of the wrong type fails its cast.
		Object state[] = ((Object [] ) (this.state));
		return Controller.tryGet_aroundBody10((Controller)state[0], (RubixCache)state[1], (LinkedHashMap)state[2], (Conversions.longValue(state[3])), (Conversions.longValue(state[4])), (FilterRequest)state[5], (Collection)state[6], (Collection)state[7], (RequestDataType)state[8], (QueryOptionalParam)state[9], (Map)state[10], (JoinPoint)state[11]);
	}
}
