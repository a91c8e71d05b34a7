/*
 * Closure that unpacks the service, user value object, module id and join point from its state
 * array, in that order, and returns the user-and-module query body's list.
 */
package com.welmerix.rubix.filter;

import com.welmerix.rubix.user.management.ui.UserInfoVO;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FilterService$AjcClosure11 extends AroundClosure {

	public FilterService$AjcClosure11(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		return FilterService.getFilterByUserAndModuleBody((FilterService)state[0],(UserInfoVO)state[1],(String)state[2],(JoinPoint)state[3]);
	}
}
