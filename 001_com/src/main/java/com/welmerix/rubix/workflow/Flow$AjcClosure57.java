/*
 * Closure whose run casts five stored slots and returns what
 * Flow.deriveDependentDataRequests_aroundBody56 gives back for the stored request and
 * LinkedHashMap.
 */
package com.welmerix.rubix.workflow;

import java.util.LinkedHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure57 extends AroundClosure {

	public Flow$AjcClosure57(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object request = this.state[2];
		Object map = this.state[3];
		Object joinPoint = this.state[4];
		return Flow.deriveDependentDataRequests_aroundBody56(
				(Flow) flow, (Flow) target, (IRequest) request,
				(LinkedHashMap) map, (JoinPoint) joinPoint);
	}
}
