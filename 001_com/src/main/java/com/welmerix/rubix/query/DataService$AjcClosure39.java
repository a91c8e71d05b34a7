/*
 * Lets around advice resume getNonDisjointMeasures by handing the captured measure set and join
 * point to the static body method.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure39 extends AroundClosure {
	public DataService$AjcClosure39 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The slots are unpacked by fixed index, so they must follow the body's parameter order.
		return DataService.getNonDisjointMeasures_aroundBody38((DataService)state[0],(DataService)state[1],(Set) state[2],(JoinPoint) state[3]);
	}
}
