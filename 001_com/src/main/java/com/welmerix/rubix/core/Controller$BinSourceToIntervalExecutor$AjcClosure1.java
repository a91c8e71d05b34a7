/*
 * AspectJ around closure for BinSourceToIntervalExecutor.borrowConnection: run() takes the
 * executor from slot 0 and the join point from slot 1 of the saved state, calls
 * borrowConnection_aroundBody0 with them and returns its result unchanged.
 */
package com.welmerix.rubix.core;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$BinSourceToIntervalExecutor$AjcClosure1 extends AroundClosure {

	public Controller$BinSourceToIntervalExecutor$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = ((Object[])this.state);
		Controller.BinSourceToIntervalExecutor target = (Controller.BinSourceToIntervalExecutor)state[0];
		JoinPoint joinPoint = (JoinPoint)state[1];
		Object result = Controller.BinSourceToIntervalExecutor.borrowConnection_aroundBody0(target, joinPoint);
		return result;
	}
}
