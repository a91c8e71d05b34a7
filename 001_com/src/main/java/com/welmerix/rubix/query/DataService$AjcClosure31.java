/*
 * Lets around advice resume setIfLoggingWrapperNotAvailable by replaying the captured service
 * references and join point.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure31 extends AroundClosure {
	public DataService$AjcClosure31 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		DataService.setIfLoggingWrapperNotAvailable_aroundBody30((DataService)state[0],(DataService)state[1],(JoinPoint) state[2]);
		// The body returns nothing, but run must return an Object, so it yields null.
		return null;
	}
}
