/*
 * Lets around advice resume computeDisjointRankMeasures by replaying the captured request,
 * sub-query filter, measure set and aggregate table into the static body.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.data.AggregateTableData;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure83 extends AroundClosure {
	public DataService$AjcClosure83 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Seven slots are read by fixed index, and the join point comes last at index 6.
		DataService.computeDisjointRankMeasures_aroundBody82((DataService)state[0],(DataService)state[1],(QueryRequest) state[2],(SubQueryFilter) state[3],(Set) state[4],(AggregateTableData) state[5],(JoinPoint) state[6]);
		// Null is returned because the body produces no value.
		return null;
	}
}
