/*
 * Stores the eighteen arguments of a populateFromTimeseries call and, when run, forwards them to
 * Controller.populateFromTimeseries_aroundBody12. That body returns a primitive boolean, so run
 * boxes it with Conversions.booleanObject to fit the Object return type.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.util.QueryOptionalParam;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure13 extends AroundClosure
{

	public Controller$AjcClosure13(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// Slots 8, 9, 10 and 12 hold boxed longs that Conversions.longValue unwraps. Every other
		// slot is cast straight to its parameter type, and slots 0 and 1 are both cast to
		// Controller. The JoinPoint is last at slot 17.
		Object state[] = ((Object [] ) (this.state));
		return (Conversions.booleanObject(Controller.populateFromTimeseries_aroundBody12((Controller)state[0], (Controller)state[1], (ICube)state[2], (LinkedHashMap)state[3], (Collection)state[4], (TimeGranularity)state[5], (CacheType)state[6], (GMsFBs)state[7], (Conversions.longValue(state[8])), (Conversions.longValue(state[9])), (Conversions.longValue(state[10])), (RubixCache)state[11], (Conversions.longValue(state[12])), (Map)state[13], (Map)state[14], (Collection)state[15], (QueryOptionalParam)state[16], (JoinPoint)state[17])));
	}
}
