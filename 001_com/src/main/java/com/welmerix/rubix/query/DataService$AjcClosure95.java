/*
 * Around closure for DataService.setIfLoggingWrapperNotAvailable holding only this, the target and
 * the join point; run calls the static body and returns null because the body returns nothing.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure95 extends AroundClosure {

	public DataService$AjcClosure95(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		DataService ajc$this = (DataService) state[0];
		DataService ajc$target = (DataService) state[1];
		JoinPoint thisJoinPoint = (JoinPoint) state[2];
		DataService.setIfLoggingWrapperNotAvailable_aroundBody94(ajc$this, ajc$target, thisJoinPoint);
		return null;
	}
}
