/*
 * Lets around advice resume a getNonDisjointMeasures call by handing the captured measure set to
 * the static body method.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure85 extends AroundClosure {
	public DataService$AjcClosure85 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The args parameter of run goes unused, and only the stored state feeds the call.
		return DataService.getNonDisjointMeasures_aroundBody84((DataService)state[0],(DataService)state[1],(Set) state[2],(JoinPoint) state[3]);
	}
}
