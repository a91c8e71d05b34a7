/*
 * AspectJ around closure bound to borrowConnection_aroundBody8 of the streaming executor. run()
 * needs only two state slots, the executor in slot 0 and the join point in slot 1, and returns the
 * body's result as an Object.
 */
package com.welmerix.rubix.core;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$StreamingBinSourceToIntervalExecutor$AjcClosure9 extends AroundClosure {

	public Controller$StreamingBinSourceToIntervalExecutor$AjcClosure9(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = ((Object[])this.state);
		Controller.StreamingBinSourceToIntervalExecutor target = (Controller.StreamingBinSourceToIntervalExecutor)state[0];
		JoinPoint joinPoint = (JoinPoint)state[1];
		Object result = Controller.StreamingBinSourceToIntervalExecutor.borrowConnection_aroundBody8(target, joinPoint);
		return result;
	}
}
