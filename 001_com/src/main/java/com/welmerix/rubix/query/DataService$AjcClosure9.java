/*
 * Carries the arguments of one DataService.getFromSubQueryCache call through an AspectJ around
 * advice, so that the advice can later run the body with them.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure9 extends AroundClosure {

	public DataService$AjcClosure9(Object[] args) {
		super(args);
	}

	/**
	 * Slot order must match the array the caller builds: this, target, request, filter, a boxed
	 * boolean unboxed by Conversions, then the join point.
	 */
	public Object run(Object[] args) {
		Object[] state = this.state;
		DataService ajc$this = (DataService) state[0];
		DataService ajc$target = (DataService) state[1];
		IQueryRequest subqueryRequest = (IQueryRequest) state[2];
		SubQueryFilter subQueryFilter = (SubQueryFilter) state[3];
		boolean isDistributed = Conversions.booleanValue(state[4]);
		JoinPoint thisJoinPoint = (JoinPoint) state[5];
		return DataService.getFromSubQueryCache_aroundBody8(ajc$this, ajc$target, subqueryRequest, subQueryFilter, isDistributed, thisJoinPoint);
	}
}
