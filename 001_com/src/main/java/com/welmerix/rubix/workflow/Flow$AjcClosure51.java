/*
 * Around-advice closure that unpacks a stored request and returns the value of
 * Flow.getCube_aroundBody50 for it.
 */
package com.welmerix.rubix.workflow;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure51 extends AroundClosure {

	public Flow$AjcClosure51(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object request = this.state[2];
		Object joinPoint = this.state[3];
		// The JoinPoint in slot 3 travels last, matching the body's parameter order.
		return Flow.getCube_aroundBody50((Flow) flow, (Flow) target,
				(IRequest) request, (JoinPoint) joinPoint);
	}
}
