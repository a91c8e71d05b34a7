/*
 * Around-advice closure that restores a request and a cube from state and returns the result of
 * Flow.makeDependentRequest_aroundBody54.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.ICube;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure55 extends AroundClosure {

	public Flow$AjcClosure55(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object request = this.state[2];
		Object cube = this.state[3];
		Object joinPoint = this.state[4];
		return Flow.makeDependentRequest_aroundBody54((Flow) flow,
				(Flow) target, (IRequest) request, (ICube) cube,
				(JoinPoint) joinPoint);
	}
}
