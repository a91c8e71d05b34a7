/*
 * Lets around advice resume servAggregateTableData by replaying four captured slots into its
 * static body method.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure3 extends AroundClosure {
	public DataService$AjcClosure3 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Each slot's position must match the body's parameter order, or a cast fails.
		return DataService.servAggregateTableData_aroundBody2((DataService)state[0],(DataService)state[1],(IQueryRequest) state[2],(JoinPoint) state[3]);
	}
}
