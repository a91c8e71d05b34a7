/*
 * Lets around advice resume removeMemberForResponseReceived by passing the captured list, String
 * and join point to the static body method.
 */
package com.welmerix.rubix.query;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure75 extends AroundClosure {
	public DataService$AjcClosure75 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The String in slot 3 and the raw List in slot 2 go to the body unchanged.
		DataService.removeMemberForResponseReceived_aroundBody74((DataService)state[0],(DataService)state[1],(List) state[2],(String) state[3],(JoinPoint) state[4]);
		// Null is returned because this body has no result.
		return null;
	}
}
