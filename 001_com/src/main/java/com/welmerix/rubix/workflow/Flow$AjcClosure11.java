/*
 * Around-advice closure whose run reads five values from the inherited state array and passes them
 * in slot order to Flow.deriveDependentDataRequests_aroundBody10, returning its result.
 */
package com.welmerix.rubix.workflow;

import java.util.LinkedHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure11 extends AroundClosure {

	public Flow$AjcClosure11(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object request = this.state[2];
		Object map = this.state[3];
		// The JoinPoint sits in the last slot, after the two Flow references, the request and the
		// map.
		Object joinPoint = this.state[4];
		return Flow.deriveDependentDataRequests_aroundBody10((Flow) flow,
				(Flow) target, (IRequest) request, (LinkedHashMap) map,
				(JoinPoint) joinPoint);
	}
}
