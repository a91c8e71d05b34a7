/*
 * AspectJ around closure for getAllBinSourcesForBinClass. run() unpacks the executor, the
 * BaseAdapter and the cube name from slots 0 to 2 and the join point from slot 3. It then calls
 * getAllBinSourcesForBinClass_aroundBody2 and returns that result as an Object.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.dao.BaseAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$BinSourceToIntervalExecutor$AjcClosure3 extends AroundClosure {

	public Controller$BinSourceToIntervalExecutor$AjcClosure3(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = ((Object[])this.state);
		Controller.BinSourceToIntervalExecutor target = (Controller.BinSourceToIntervalExecutor)state[0];
		BaseAdapter dao = (BaseAdapter)state[1];
		String cube = (String)state[2];
		JoinPoint joinPoint = (JoinPoint)state[3];
		Object result = Controller.BinSourceToIntervalExecutor.getAllBinSourcesForBinClass_aroundBody2(target, dao, cube, joinPoint);
		return result;
	}
}
