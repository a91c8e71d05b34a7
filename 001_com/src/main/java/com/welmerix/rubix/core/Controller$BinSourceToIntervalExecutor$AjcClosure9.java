/*
 * AspectJ around closure that routes a returnConnection call to returnConnection_aroundBody8:
 * run() casts state slots 0 to 2 to the executor, the BaseAdapter and the join point, calls the
 * body and returns null.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.dao.BaseAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$BinSourceToIntervalExecutor$AjcClosure9 extends AroundClosure {

	public Controller$BinSourceToIntervalExecutor$AjcClosure9(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = ((Object[])this.state);
		Controller.BinSourceToIntervalExecutor target = (Controller.BinSourceToIntervalExecutor)state[0];
		BaseAdapter adapter = (BaseAdapter)state[1];
		JoinPoint joinPoint = (JoinPoint)state[2];
		Controller.BinSourceToIntervalExecutor.returnConnection_aroundBody8(target, adapter, joinPoint);
		return null;
	}
}
