/*
 * Lets around advice resume mergeData, which merges one table into an aggregate table, by passing
 * the captured target table and source table to the static body.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.AggregateTableData;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure63 extends AroundClosure {
	public DataService$AjcClosure63 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Only slot 0 is a DataService here, so the aggregate table is at index 1 and the source
		// table at index 2.
		DataService.mergeData_aroundBody62((DataService)state[0],(AggregateTableData) state[1],(AbstractTableData) state[2],(JoinPoint) state[3]);
		// The body returns nothing, so run returns null to meet its Object signature.
		return null;
	}
}
