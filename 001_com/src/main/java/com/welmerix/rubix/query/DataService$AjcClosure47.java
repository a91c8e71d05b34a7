/*
 * Lets around advice resume getImmediateIntermediaryMeasures by passing the captured measure set
 * to the static body method.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure47 extends AroundClosure {
	public DataService$AjcClosure47 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The result is returned unchanged, so the advice receives whatever the body computed.
		return DataService.getImmediateIntermediaryMeasures_aroundBody46((DataService)state[0],(DataService)state[1],(Set) state[2],(JoinPoint) state[3]);
	}
}
