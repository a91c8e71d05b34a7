/*
 * Closure whose run forwards the stored request to Flow.hasCubes_aroundBody52 and returns the
 * result as an Object.
 */
package com.welmerix.rubix.workflow;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure53 extends AroundClosure {

	public Flow$AjcClosure53(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object request = this.state[2];
		Object joinPoint = this.state[3];
		return Flow.hasCubes_aroundBody52((Flow) flow, (Flow) target,
				(IRequest) request, (JoinPoint) joinPoint);
	}
}
