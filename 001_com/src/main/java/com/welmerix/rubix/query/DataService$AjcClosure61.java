/*
 * Lets around advice resume an executePhase call by replaying the captured collection, filter,
 * integer, parameters and convertor into the static body.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.distributed.query.DistributedComputingParams;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure61 extends AroundClosure {
	public DataService$AjcClosure61 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Conversions.intValue turns the boxed slot 4 back into the primitive int that the body's
		// parameter needs.
		return DataService.executePhase_aroundBody60((DataService)state[0],(DataService)state[1],(Collection) state[2],(SubQueryFilter) state[3],Conversions.intValue(state[4]),(DistributedComputingParams) state[5],(ITopKConvertor) state[6],(JoinPoint) state[7]);
	}
}
