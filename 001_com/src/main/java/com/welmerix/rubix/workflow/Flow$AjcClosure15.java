/*
 * Closure for the sort advice; run casts the five stored slots back to their types and delegates
 * to Flow.sort_aroundBody14, passing its result straight through.
 */
package com.welmerix.rubix.workflow;

import java.util.LinkedHashMap;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure15 extends AroundClosure {

	public Flow$AjcClosure15(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		// The list and the LinkedHashMap occupy slots 2 and 3; swapping them would make the casts
		// throw ClassCastException.
		Object list = this.state[2];
		Object map = this.state[3];
		Object joinPoint = this.state[4];
		return Flow.sort_aroundBody14((Flow) flow, (Flow) target,
				(List) list, (LinkedHashMap) map, (JoinPoint) joinPoint);
	}
}
