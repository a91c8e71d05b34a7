/*
 * Lets around advice resume a mergeData call by casting the captured aggregate table and source
 * table back and passing them to the static body method.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.AggregateTableData;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure65 extends AroundClosure {
	public DataService$AjcClosure65 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The aggregate table is the first table argument and the abstract source table the
		// second, as the body's parameters expect.
		DataService.mergeData_aroundBody64((DataService)state[0],(AggregateTableData) state[1],(AbstractTableData) state[2],(JoinPoint) state[3]);
		// Null stands in for the missing result of this body, which returns nothing.
		return null;
	}
}
