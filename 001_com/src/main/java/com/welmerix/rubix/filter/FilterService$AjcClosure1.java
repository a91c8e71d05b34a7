/*
 * Closure that unpacks the service, filter value object and join point from its state array, in
 * that order, and runs the save body, returning null.
 */
package com.welmerix.rubix.filter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FilterService$AjcClosure1 extends AroundClosure {

	public FilterService$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		FilterService.saveFilterBody((FilterService)state[0],(FilterVO)state[1],(JoinPoint)state[2]);
		return null;
	}
}
