/*
 * Closure for delete: state slot 1 holds the filter id boxed as an Integer, which
 * Conversions.intValue unboxes before the delete body runs; run then returns null.
 */
package com.welmerix.rubix.filter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class FilterService$AjcClosure9 extends AroundClosure {

	public FilterService$AjcClosure9(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		FilterService.deleteFilterBody((FilterService)state[0],Conversions.intValue(state[1]),(JoinPoint)state[2]);
		return null;
	}
}
