/*
 * Lets around advice resume a getImmediateIntermediaryMeasures call by replaying the captured
 * measure set and join point.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure89 extends AroundClosure {
	public DataService$AjcClosure89 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The body's result is passed back unchanged to the advice that called run.
		return DataService.getImmediateIntermediaryMeasures_aroundBody88((DataService)state[0],(DataService)state[1],(Set) state[2],(JoinPoint) state[3]);
	}
}
