/*
 * Lets around advice resume a getIntermediaryMeasures call by unpacking four captured slots into
 * the static body method.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure41 extends AroundClosure {
	public DataService$AjcClosure41 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 2 carries the measure set, cast as a raw Set; slot 3 carries the join point.
		return DataService.getIntermediaryMeasures_aroundBody40((DataService)state[0],(DataService)state[1],(Set) state[2],(JoinPoint) state[3]);
	}
}
