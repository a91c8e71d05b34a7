/*
 * Lets around advice resume computeNonDisjointMeasures by passing the captured request, measure
 * set and aggregate table to the static body method.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.data.AggregateTableData;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure81 extends AroundClosure {
	public DataService$AjcClosure81 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The AggregateTableData in slot 4 is the last argument before the join point.
		DataService.computeNonDisjointMeasures_aroundBody80((DataService)state[0],(DataService)state[1],(QueryRequest) state[2],(Set) state[3],(AggregateTableData) state[4],(JoinPoint) state[5]);
		// The body has no result, so null is returned.
		return null;
	}
}
