/*
 * Closure for an execute call whose slot 1 is an IMeasureProcessor rather than a Flow; run casts
 * six stored values and invokes Flow.execute_aroundBody18.
 */
package com.welmerix.rubix.workflow;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure19 extends AroundClosure {

	public Flow$AjcClosure19(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object processor = this.state[1];
		Object request = this.state[2];
		Object response = this.state[3];
		Object map = this.state[4];
		Object joinPoint = this.state[5];
		Flow.execute_aroundBody18((Flow) flow, (IMeasureProcessor) processor,
				(IRequest) request, (Response) response, (Map) map, (JoinPoint) joinPoint);
		// The body returns nothing, but run must return Object, so null is passed back to the
		// advice.
		return null;
	}
}
