/*
 * Closure that takes the service, search criteria and join point from its state array, in that
 * order, and returns the criteria search body's list of value objects.
 */
package com.welmerix.rubix.filter;

import com.welmerix.rubix.search.SearchCriteria;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FilterService$AjcClosure13 extends AroundClosure {

	public FilterService$AjcClosure13(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		return FilterService.getFiltersBody((FilterService)state[0],(SearchCriteria)state[1],(JoinPoint)state[2]);
	}
}
