/*
 * Around closure that defers a PointRubixCache getTupleIDsFor call: run reads caller, target,
 * filter and join point from its state array and forwards them to getTupleIDsFor_aroundBody2.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.parameters.FilterRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PointRubixCache$AjcClosure3 extends AroundClosure {

	public PointRubixCache$AjcClosure3(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[]) this.state;
		return PointRubixCache
				.getTupleIDsFor_aroundBody2(
						(PointRubixCache) state[0], (PointRubixCache) state[1],
						(FilterRequest) state[2], (JoinPoint) state[3]);
	}
}
