/*
 * Closure for mergeMeasures; run unpacks an IndexedTable, a Table, a flag and the JoinPoint from
 * the state array and calls Flow.mergeMeasures_aroundBody36.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.cds.Table;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Flow$AjcClosure37 extends AroundClosure {

	public Flow$AjcClosure37(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object indexedTable = this.state[2];
		Object table = this.state[3];
		// The flag is stored boxed, and Conversions.booleanValue turns it back into a primitive
		// boolean for the call.
		boolean enabled = Conversions.booleanValue(this.state[4]);
		Object joinPoint = this.state[5];
		Flow.mergeMeasures_aroundBody36((Flow) flow, (Flow) target,
				(IndexedTable) indexedTable, (Table) table, enabled,
				(JoinPoint) joinPoint);
		return null;
	}
}
