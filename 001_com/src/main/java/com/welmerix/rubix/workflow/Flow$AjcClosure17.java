/*
 * Around-advice closure that restores two maps and the JoinPoint from state and hands them to
 * Flow.groupIndexedTables_aroundBody16, returning its value.
 */
package com.welmerix.rubix.workflow;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure17 extends AroundClosure {

	public Flow$AjcClosure17(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		// Both map slots are cast to a raw Map, so only their position tells the body which one is
		// which.
		Object firstMap = this.state[2];
		Object secondMap = this.state[3];
		Object joinPoint = this.state[4];
		return Flow.groupIndexedTables_aroundBody16((Flow) flow,
				(Flow) target, (Map) firstMap, (Map) secondMap, (JoinPoint) joinPoint);
	}
}
