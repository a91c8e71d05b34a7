/*
 * Holds the twelve arguments of a getTimeseries call. run unpacks them and returns the result of
 * Controller.getTimeseries_aroundBody32.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.dao.BaseAdapter;

import insta.messages.DistributionInfo;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure33 extends AroundClosure
{

	public Controller$AjcClosure33(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// Four slots are boxed longs: slots 3 and 4 come before the int[][] and int[] arrays, and
		// slots 9 and 10 come after the TimeGranularity. Each passes through Conversions.longValue
		// before the call.
		Object state[] = ((Object [] ) (this.state));
		return Controller.getTimeseries_aroundBody32((Controller)state[0], (BaseAdapter)state[1], (GMsFBs)state[2], (Conversions.longValue(state[3])), (Conversions.longValue(state[4])), (int[][])state[5], (int[])state[6], (DistributionInfo)state[7], (TimeGranularity)state[8], (Conversions.longValue(state[9])), (Conversions.longValue(state[10])), (JoinPoint)state[11]);
	}
}
