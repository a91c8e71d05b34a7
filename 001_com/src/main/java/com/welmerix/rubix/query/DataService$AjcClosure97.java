/*
 * Around closure for DataService.getDisjointDistributedMeasures: slot 2 holds a raw Set of derived
 * measures, which run passes with this, target and join point to the static body, returning its
 * result.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure97 extends AroundClosure {

	public DataService$AjcClosure97(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		DataService ajc$this = (DataService) state[0];
		DataService ajc$target = (DataService) state[1];
		Set derivedMeasures = (Set) state[2];
		JoinPoint thisJoinPoint = (JoinPoint) state[3];
		return DataService.getDisjointDistributedMeasures_aroundBody96(ajc$this, ajc$target, derivedMeasures, thisJoinPoint);
	}
}
