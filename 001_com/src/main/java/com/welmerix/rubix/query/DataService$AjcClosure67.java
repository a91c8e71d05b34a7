/*
 * Lets around advice resume computeTopKResult by handing the captured request, sub-query filter
 * and top-K convertor to the static body method.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure67 extends AroundClosure {
	public DataService$AjcClosure67 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The six slots are read by fixed index, so their order must match the body's parameter
		// list.
		return DataService.computeTopKResult_aroundBody66((DataService)state[0],(DataService)state[1],(IQueryRequest) state[2],(SubQueryFilter) state[3],(ITopKConvertor) state[4],(JoinPoint) state[5]);
	}
}
