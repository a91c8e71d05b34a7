/*
 * Lets around advice resume a replace call on a QueryRequest by passing the captured request and
 * two sets to the static body method.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure37 extends AroundClosure {
	public DataService$AjcClosure37 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The two Set slots share one type, so a swap of their order would pass the casts without
		// any error.
		return DataService.replace_aroundBody36((DataService)state[0],(DataService)state[1],(QueryRequest) state[2],(Set) state[3],(Set) state[4],(JoinPoint) state[5]);
	}
}
