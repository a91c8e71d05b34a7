package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure class for around-advice on the computeAggregateLocally
 * method in {@link DataService}.
 */
public class DataService$AjcClosure27 extends AroundClosure {
	public DataService$AjcClosure27 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot order must match the array given to the constructor; a shifted slot fails here with
		// ClassCastException.
		return DataService.computeAggregateLocally_aroundBody26((DataService)state[0],(DataService)state[1],(IQueryRequest) state[2],(SubQueryFilter) state[3],(JoinPoint) state[4]);
	}
}
