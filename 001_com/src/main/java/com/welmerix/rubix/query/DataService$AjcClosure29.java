/*
 * Lets around advice resume a getFromSubQueryCache call by replaying the captured arguments into
 * the static body method, in the same order.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure29 extends AroundClosure {
	public DataService$AjcClosure29 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The boxed flag in slot 4 is unboxed before the call, so that slot must hold a Boolean.
		return DataService.getFromSubQueryCache_aroundBody28((DataService)state[0],(DataService)state[1],(IQueryRequest) state[2],(SubQueryFilter) state[3],Conversions.booleanValue(state[4]),(JoinPoint) state[5]);
	}
}
