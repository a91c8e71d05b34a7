/*
 * AspectJ around closure for getAllBinSourcesForBinClassActual. run() casts slots 0 to 3 of the
 * stored state back to the executor, the BaseAdapter, the cube name and the join point. It passes
 * them in that order to getAllBinSourcesForBinClassActual_aroundBody4 and returns its result.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.dao.BaseAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$BinSourceToIntervalExecutor$AjcClosure5 extends AroundClosure {

	public Controller$BinSourceToIntervalExecutor$AjcClosure5(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = ((Object[])this.state);
		Controller.BinSourceToIntervalExecutor target = (Controller.BinSourceToIntervalExecutor)state[0];
		BaseAdapter dao = (BaseAdapter)state[1];
		String cube = (String)state[2];
		JoinPoint joinPoint = (JoinPoint)state[3];
		Object result = Controller.BinSourceToIntervalExecutor.getAllBinSourcesForBinClassActual_aroundBody4(target, dao, cube, joinPoint);
		return result;
	}
}
