/*
 * Closure whose run restores four stored values and returns the result of
 * Flow.hasCubes_aroundBody26 for the stored request.
 */
package com.welmerix.rubix.workflow;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure27 extends AroundClosure {

	public Flow$AjcClosure27(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object request = this.state[2];
		Object joinPoint = this.state[3];
		// That result comes back boxed as an Object to the advice.
		return Flow.hasCubes_aroundBody26((Flow) flow, (Flow) target,
				(IRequest) request, (JoinPoint) joinPoint);
	}
}
