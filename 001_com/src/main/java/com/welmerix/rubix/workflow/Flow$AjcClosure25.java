/*
 * Around-advice closure for an execute call on Flow; run casts the request, response and JoinPoint
 * from state and calls Flow.execute_aroundBody24.
 */
package com.welmerix.rubix.workflow;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure25 extends AroundClosure {

	public Flow$AjcClosure25(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object request = this.state[2];
		Object response = this.state[3];
		Object joinPoint = this.state[4];
		Flow.execute_aroundBody24((Flow) flow, (Flow) target,
				(IRequest) request, (Response) response, (JoinPoint) joinPoint);
		// The body is void, so null fills run's Object return.
		return null;
	}
}
