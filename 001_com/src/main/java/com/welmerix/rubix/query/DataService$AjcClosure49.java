/*
 * Lets around advice resume a replace call by casting the captured request, two sets and join
 * point back for the static body method.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure49 extends AroundClosure {
	public DataService$AjcClosure49 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Because both Set casts accept any set, the order of slots 3 and 4 is the only thing that
		// keeps them apart.
		return DataService.replace_aroundBody48((DataService)state[0],(DataService)state[1],(QueryRequest) state[2],(Set) state[3],(Set) state[4],(JoinPoint) state[5]);
	}
}
