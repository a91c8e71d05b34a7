/*
 * Around-advice closure that unpacks the state array captured at construction and forwards the
 * five values to Flow.deriveDependentData_aroundBody12, returning whatever it returns.
 */
package com.welmerix.rubix.workflow;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure13 extends AroundClosure {

	public Flow$AjcClosure13(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object request = this.state[2];
		// Slot 3 is cast to a raw Collection, so a wrong element type surfaces only inside the
		// body method.
		Object collection = this.state[3];
		Object joinPoint = this.state[4];
		return Flow.deriveDependentData_aroundBody12((Flow) flow,
				(Flow) target, (IRequest) request, (Collection) collection,
				(JoinPoint) joinPoint);
	}
}
