/*
 * Lets around advice resume a getIntermediaryMeasures call by casting the captured measure set
 * back and passing it to the static body.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure35 extends AroundClosure {
	public DataService$AjcClosure35 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The raw Set cast leaves the element type unchecked until the body reads the set.
		return DataService.getIntermediaryMeasures_aroundBody34((DataService)state[0],(DataService)state[1],(Set) state[2],(JoinPoint) state[3]);
	}
}
