/*
 * Lets around advice resume getIntermediaryMeasure for one measure by passing the captured
 * IMeasure to the static body method.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure87 extends AroundClosure {
	public DataService$AjcClosure87 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 2 must hold an IMeasure, or the cast throws before the body runs.
		return DataService.getIntermediaryMeasure_aroundBody86((DataService)state[0],(DataService)state[1],(IMeasure) state[2],(JoinPoint) state[3]);
	}
}
