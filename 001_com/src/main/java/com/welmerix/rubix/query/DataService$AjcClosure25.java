/*
 * Lets around advice resume a computeAggregateWithDistribution call: the call's arguments are
 * stored as closure state, and run casts each one back and passes them to the static body method.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

/**
 * Closure class for around-advice on the computeAggregateWithDistribution
 * method in {@link DataService}.
 */
public class DataService$AjcClosure25 extends AroundClosure {
	public DataService$AjcClosure25 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slots 3 and 5 hold boxed booleans, which Conversions.booleanValue unboxes. The args
		// given to run are ignored in favour of the captured state.
		return DataService.computeAggregateWithDistribution_aroundBody24((DataService)state[0],(DataService)state[1],(IQueryRequest) state[2],Conversions.booleanValue(state[3]),(SubQueryFilter) state[4],Conversions.booleanValue(state[5]),(JoinPoint) state[6]);
	}
}
