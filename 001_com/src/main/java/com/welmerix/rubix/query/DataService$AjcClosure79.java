/*
 * Lets around advice resume applySubQueryFilter by passing the captured QueryRequest and sub-query
 * filter to the static body method.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure79 extends AroundClosure {
	public DataService$AjcClosure79 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The result of the body is passed back unchanged to the advice.
		return DataService.applySubQueryFilter_aroundBody78((DataService)state[0],(DataService)state[1],(QueryRequest) state[2],(SubQueryFilter) state[3],(JoinPoint) state[4]);
	}
}
