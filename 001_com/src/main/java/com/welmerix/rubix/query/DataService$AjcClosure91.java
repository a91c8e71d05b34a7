/*
 * Packs the arguments of a DataService.computeAggregateWithDistribution call into an AspectJ
 * around closure; run replays them into the static body method and returns its result to the
 * advice.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure91 extends AroundClosure {

	public DataService$AjcClosure91(Object[] args) {
		super(args);
	}

	/**
	 * Slots 3 and 5 hold boxed booleans unboxed by Conversions.booleanValue, and slot 6 is the
	 * join point, so the caller's array needs seven entries in this order.
	 */
	public Object run(Object[] args) {
		Object[] state = this.state;
		DataService ajc$this = (DataService) state[0];
		DataService ajc$target = (DataService) state[1];
		IQueryRequest queryRequest = (IQueryRequest) state[2];
		boolean includeTotalRecord = Conversions.booleanValue(state[3]);
		SubQueryFilter subQueryFilter = (SubQueryFilter) state[4];
		boolean isDistributed = Conversions.booleanValue(state[5]);
		JoinPoint thisJoinPoint = (JoinPoint) state[6];
		return DataService.computeAggregateWithDistribution_aroundBody90(ajc$this, ajc$target, queryRequest, includeTotalRecord, subQueryFilter, isDistributed, thisJoinPoint);
	}
}
