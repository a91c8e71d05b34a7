/*
 * Lets around advice resume an executePhase call by unpacking eight captured slots, including a
 * boxed integer, into the matching static body method.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.distributed.query.DistributedComputingParams;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure59 extends AroundClosure {
	public DataService$AjcClosure59 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 4 is unboxed to an int. The other slots are cast to their parameter types, and a
		// slot out of order fails with a ClassCastException.
		return DataService.executePhase_aroundBody58((DataService)state[0],(DataService)state[1],(Collection) state[2],(SubQueryFilter) state[3],Conversions.intValue(state[4]),(DistributedComputingParams) state[5],(ITopKConvertor) state[6],(JoinPoint) state[7]);
	}
}
