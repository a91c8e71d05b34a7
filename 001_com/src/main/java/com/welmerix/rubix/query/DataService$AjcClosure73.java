/*
 * Lets around advice resume prepareRequestForRemote by replaying the captured request, boolean
 * flag, two sets and join point into the static body.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure73 extends AroundClosure {
	public DataService$AjcClosure73 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 3 is unboxed to a boolean. The two raw Set slots, 4 and 5, are told apart only by
		// their order.
		return DataService.prepareRequestForRemote_aroundBody72((DataService)state[0],(DataService)state[1],(QueryRequest) state[2],Conversions.booleanValue(state[3]),(Set) state[4],(Set) state[5],(JoinPoint) state[6]);
	}
}
