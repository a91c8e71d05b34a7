/*
 * Closure for processDerivedMeasures. run casts eight stored values, among them a request, a
 * response, two lists and a LinkedHashMap, and calls Flow.processDerivedMeasures_aroundBody40.
 */
package com.welmerix.rubix.workflow;

import java.util.LinkedHashMap;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure41 extends AroundClosure {

	public Flow$AjcClosure41(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object request = this.state[2];
		Object response = this.state[3];
		Object firstList = this.state[4];
		Object secondList = this.state[5];
		Object map = this.state[6];
		Object joinPoint = this.state[7];
		Flow.processDerivedMeasures_aroundBody40((Flow) flow, (Flow) target,
				(IRequest) request, (Response) response, (List) firstList, (List) secondList,
				(LinkedHashMap) map, (JoinPoint) joinPoint);
		// The body is void, so null is handed back as run's Object result.
		return null;
	}
}
