/*
 * Around-advice closure for processBasicMeasure. run casts nine stored values back to their types,
 * among them a cube, a request, a response and three lists, and delegates to
 * Flow.processBasicMeasure_aroundBody30.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.ICube;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure31 extends AroundClosure {

	public Flow$AjcClosure31(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object cube = this.state[2];
		Object request = this.state[3];
		Object response = this.state[4];
		// The three lists sit in slots 5, 6 and 7 with the same raw List type, so only their
		// position sets their role.
		Object firstList = this.state[5];
		Object secondList = this.state[6];
		Object thirdList = this.state[7];
		Object joinPoint = this.state[8];
		return Flow.processBasicMeasure_aroundBody30((Flow) flow,
				(Flow) target, (ICube) cube, (IRequest) request,
				(Response) response, (List) firstList, (List) secondList, (List) thirdList,
				(JoinPoint) joinPoint);
	}
}
