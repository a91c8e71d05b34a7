/*
 * AspectJ around closure for getAllBinSourcesForBinClass on the streaming executor. run() restores
 * the executor, the BaseAdapter, the cube name and the join point from state slots 0 to 3, in the
 * order the body expects. It returns whatever getAllBinSourcesForBinClass_aroundBody10 returns.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.dao.BaseAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$StreamingBinSourceToIntervalExecutor$AjcClosure11 extends AroundClosure {

	public Controller$StreamingBinSourceToIntervalExecutor$AjcClosure11(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = ((Object[])this.state);
		Controller.StreamingBinSourceToIntervalExecutor target = (Controller.StreamingBinSourceToIntervalExecutor)state[0];
		BaseAdapter dao = (BaseAdapter)state[1];
		String cube = (String)state[2];
		JoinPoint joinPoint = (JoinPoint)state[3];
		Object result = Controller.StreamingBinSourceToIntervalExecutor.getAllBinSourcesForBinClass_aroundBody10(target, dao, cube, joinPoint);
		return result;
	}
}
