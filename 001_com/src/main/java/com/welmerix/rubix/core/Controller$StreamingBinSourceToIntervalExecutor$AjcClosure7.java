/*
 * AspectJ around closure that hands a returnConnection call to returnConnection_aroundBody6: run()
 * casts the first three state slots to the streaming executor, BaseAdapter and join point, calls
 * the body, and returns null.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.dao.BaseAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$StreamingBinSourceToIntervalExecutor$AjcClosure7 extends AroundClosure {

	public Controller$StreamingBinSourceToIntervalExecutor$AjcClosure7(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = ((Object[])this.state);
		Controller.StreamingBinSourceToIntervalExecutor target = (Controller.StreamingBinSourceToIntervalExecutor)state[0];
		BaseAdapter adapter = (BaseAdapter)state[1];
		JoinPoint joinPoint = (JoinPoint)state[2];
		Controller.StreamingBinSourceToIntervalExecutor.returnConnection_aroundBody6(target, adapter, joinPoint);
		return null;
	}
}
