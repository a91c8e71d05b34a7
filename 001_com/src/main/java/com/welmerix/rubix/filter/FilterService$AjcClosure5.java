/*
 * Closure that unpacks the service, filter name, user value object, module id and join point from
 * state slots 0 to 4 and returns the single-filter lookup body's result.
 */
package com.welmerix.rubix.filter;

import com.welmerix.rubix.user.management.ui.UserInfoVO;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FilterService$AjcClosure5 extends AroundClosure {

	public FilterService$AjcClosure5(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[])this.state;
		return FilterService.getFilterBody((FilterService)state[0],(String)state[1],(UserInfoVO)state[2],(String)state[3],(JoinPoint)state[4]);
	}
}
