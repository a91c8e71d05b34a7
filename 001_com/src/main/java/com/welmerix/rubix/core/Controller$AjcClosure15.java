/*
 * Wraps the eighteen arguments of a populateFromDAO call in an AroundClosure whose run replays
 * them into Controller.populateFromDAO_aroundBody14. The body produces no result, so run returns
 * null once it completes.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.util.QueryOptionalParam;

import insta.messages.DistributionInfo;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure15 extends AroundClosure
{

	public Controller$AjcClosure15(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// Slots 10 to 13 are boxed longs and slot 14 is a boxed int, each unwrapped with
		// Conversions. Slots 7 and 8 are cast to int[][] and int[] exactly as stored.
		Object state[] = ((Object [] ) (this.state));
		Controller.populateFromDAO_aroundBody14((Controller)state[0], (Controller)state[1], (Collection)state[2], (LinkedHashMap)state[3], (TimeGranularity)state[4], (CacheType)state[5], (GMsFBs)state[6], (int[][])state[7], (int[])state[8], (DistributionInfo)state[9], (Conversions.longValue(state[10])), (Conversions.longValue(state[11])), (Conversions.longValue(state[12])), (Conversions.longValue(state[13])), (Conversions.intValue(state[14])), (Map)state[15], (QueryOptionalParam)state[16], (JoinPoint)state[17]);
		// Null is returned because the body yields no value.
		return null;
	}
}
