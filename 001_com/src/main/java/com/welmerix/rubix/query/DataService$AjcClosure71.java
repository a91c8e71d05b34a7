/*
 * Lets around advice resume a getMeasureProcessorMap call by passing the captured Flow and join
 * point to the static body method.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.workflow.Flow;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure71 extends AroundClosure {
	public DataService$AjcClosure71 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The state has three slots, with a single DataService at index 0 ahead of the Flow.
		return DataService.getMeasureProcessorMap_aroundBody70((DataService)state[0],(Flow) state[1],(JoinPoint) state[2]);
	}
}
