/*
 * Lets around advice resume a getDoubleMeasures call by passing the captured measure set and join
 * point to the static body method.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure43 extends AroundClosure {
	public DataService$AjcClosure43 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The stored state is used; the args parameter of run is not read.
		return DataService.getDoubleMeasures_aroundBody42((DataService)state[0],(DataService)state[1],(Set) state[2],(JoinPoint) state[3]);
	}
}
