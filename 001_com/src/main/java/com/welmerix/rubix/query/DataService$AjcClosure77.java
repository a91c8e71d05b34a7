/*
 * Lets around advice resume a mergeData call by unpacking the captured aggregate table and source
 * table for the static body method.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.AggregateTableData;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure77 extends AroundClosure {
	public DataService$AjcClosure77 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// This state holds one DataService slot and then the target table, the source table and
		// the join point, in that order.
		DataService.mergeData_aroundBody76((DataService)state[0],(AggregateTableData) state[1],(AbstractTableData) state[2],(JoinPoint) state[3]);
		// The body is void, so run returns null to satisfy its Object return type.
		return null;
	}
}
