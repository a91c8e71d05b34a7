/*
 * Lets around advice resume a replace call by unpacking the captured request, the two sets and the
 * join point into the static body.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure45 extends AroundClosure {
	public DataService$AjcClosure45 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slots 3 and 4 are both sets, and only their order tells the body which role each one
		// plays.
		return DataService.replace_aroundBody44((DataService)state[0],(DataService)state[1],(QueryRequest) state[2],(Set) state[3],(Set) state[4],(JoinPoint) state[5]);
	}
}
