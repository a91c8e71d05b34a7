/*
 * Lets around advice resume emptyAggregateResponse by replaying the captured request and join
 * point into the static body method.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure5 extends AroundClosure {
	public DataService$AjcClosure5 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 2 must hold an IQueryRequest, or the cast throws before the body runs.
		return DataService.emptyAggregateResponse_aroundBody4((DataService)state[0],(DataService)state[1],(IQueryRequest) state[2],(JoinPoint) state[3]);
	}
}
