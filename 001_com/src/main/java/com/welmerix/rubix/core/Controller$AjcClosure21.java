/*
 * Captures the ten arguments of a getDimensionList call. run unpacks them in slot order and
 * returns the result of Controller.getDimensionList_aroundBody20.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.dao.BaseAdapter;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure21 extends AroundClosure
{

	public Controller$AjcClosure21(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// Slots 2 and 3 are boxed longs unwrapped by Conversions.longValue. Slot 6 is an int[]
		// cast as stored, and the JoinPoint sits last at slot 9.
		Object state[] = ((Object [] ) (this.state));
		return Controller.getDimensionList_aroundBody20((Controller)state[0], (BaseAdapter)state[1], (Conversions.longValue(state[2])), (Conversions.longValue(state[3])), (TimeGranularity)state[4], (GMsFBs)state[5], (int[])state[6], (String)state[7], (Collection)state[8], (JoinPoint)state[9]);
	}
}
