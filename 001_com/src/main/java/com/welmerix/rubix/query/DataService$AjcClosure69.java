/*
 * Lets around advice resume getDisjointDistributedMeasures by passing the captured measure set and
 * join point to the static body method.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure69 extends AroundClosure {
	public DataService$AjcClosure69 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The set is cast as a raw Set, so its element type is not checked here.
		return DataService.getDisjointDistributedMeasures_aroundBody68((DataService)state[0],(DataService)state[1],(Set) state[2],(JoinPoint) state[3]);
	}
}
