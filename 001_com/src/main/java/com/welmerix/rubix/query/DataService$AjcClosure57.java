/*
 * Lets around advice resume an executePhase call: run restores the captured collection, sub-query
 * filter, phase integer, distribution parameters and top-K convertor, then calls the static body
 * method.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.distributed.query.DistributedComputingParams;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure57 extends AroundClosure {
	public DataService$AjcClosure57 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Conversions.intValue unboxes slot 4, so that slot must hold a boxed number. The closing
		// JoinPoint sits at index 7, after the seven arguments.
		return DataService.executePhase_aroundBody56((DataService)state[0],(DataService)state[1],(Collection) state[2],(SubQueryFilter) state[3],Conversions.intValue(state[4]),(DistributedComputingParams) state[5],(ITopKConvertor) state[6],(JoinPoint) state[7]);
	}
}
