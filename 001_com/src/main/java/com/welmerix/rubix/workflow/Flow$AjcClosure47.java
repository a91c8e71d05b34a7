/*
 * Around-advice closure that forwards a stored request, response and String name to
 * Flow.compressTimeSeriesMeasure_aroundBody46.
 */
package com.welmerix.rubix.workflow;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure47 extends AroundClosure {

	public Flow$AjcClosure47(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object request = this.state[2];
		Object response = this.state[3];
		Object name = this.state[4];
		Object joinPoint = this.state[5];
		Flow.compressTimeSeriesMeasure_aroundBody46((Flow) flow,
				(Flow) target, (IRequest) request, (Response) response, (String) name,
				(JoinPoint) joinPoint);
		// The body is void, so null satisfies run's Object return type.
		return null;
	}
}
