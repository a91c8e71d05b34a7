/*
 * Closure that unpacks six stored values and forwards them to Flow.addSortedMeasures_aroundBody22,
 * the second body numbered for addSortedMeasures in this set of closures.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.IMeasure;

import java.util.LinkedHashMap;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure23 extends AroundClosure {

	public Flow$AjcClosure23(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object measure = this.state[2];
		Object map = this.state[3];
		Object list = this.state[4];
		Object joinPoint = this.state[5];
		Flow.addSortedMeasures_aroundBody22((Flow) flow, (Flow) target,
				(IMeasure) measure, (LinkedHashMap) map, (List) list,
				(JoinPoint) joinPoint);
		// The body returns nothing, and the null is what the advice receives from proceeding.
		return null;
	}
}
