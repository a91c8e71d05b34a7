/*
 * AspectJ around closure for returnConnection on BinSourceToIntervalExecutor: run() reads the
 * executor, the BaseAdapter and the join point from slots 0 to 2 of the stored state and calls
 * returnConnection_aroundBody10, returning null since that body yields no value.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.dao.BaseAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$BinSourceToIntervalExecutor$AjcClosure11 extends AroundClosure {

	public Controller$BinSourceToIntervalExecutor$AjcClosure11(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = ((Object[])this.state);
		Controller.BinSourceToIntervalExecutor target = (Controller.BinSourceToIntervalExecutor)state[0];
		BaseAdapter adapter = (BaseAdapter)state[1];
		JoinPoint joinPoint = (JoinPoint)state[2];
		Controller.BinSourceToIntervalExecutor.returnConnection_aroundBody10(target, adapter, joinPoint);
		return null;
	}
}
