/*
 * Lets around advice resume a getImmediateIntermediaryMeasures call by passing the captured
 * measure set to the static body method.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure51 extends AroundClosure {
	public DataService$AjcClosure51 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 3 holds the join point, which the body receives as its last parameter.
		return DataService.getImmediateIntermediaryMeasures_aroundBody50((DataService)state[0],(DataService)state[1],(Set) state[2],(JoinPoint) state[3]);
	}
}
