/*
 * Closure that unpacks the service, user value object and join point from its state array and
 * returns the per-user lookup body's list; the slot order must match the caller's array.
 */
package com.welmerix.rubix.filter;

import com.welmerix.rubix.user.management.ui.UserInfoVO;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FilterService$AjcClosure7 extends AroundClosure {

	public FilterService$AjcClosure7(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		return FilterService.getFilterByUserBody((FilterService)state[0],(UserInfoVO)state[1],(JoinPoint)state[2]);
	}
}
