/*
 * Lets around advice resume a replace call by handing the captured QueryRequest, two sets and join
 * point to the static body method.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure53 extends AroundClosure {
	public DataService$AjcClosure53 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 2 is cast to the concrete QueryRequest, not to IQueryRequest, so any other request
		// type fails here.
		return DataService.replace_aroundBody52((DataService)state[0],(DataService)state[1],(QueryRequest) state[2],(Set) state[3],(Set) state[4],(JoinPoint) state[5]);
	}
}
