/*
 * Lets around advice resume getMeasureProcessorMap: run passes the captured service, Flow and join
 * point to the static body method.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.workflow.Flow;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure33 extends AroundClosure {
	public DataService$AjcClosure33 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// This state has only three slots, so the Flow sits at index 1 and the join point at index
		// 2.
		return DataService.getMeasureProcessorMap_aroundBody32((DataService)state[0],(Flow) state[1],(JoinPoint) state[2]);
	}
}
