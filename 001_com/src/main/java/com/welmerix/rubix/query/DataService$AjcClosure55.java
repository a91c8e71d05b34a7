/*
 * Lets around advice resume getImmediateIntermediatoryMeasure for a single measure by passing the
 * captured IMeasure to the static body method.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure55 extends AroundClosure {
	public DataService$AjcClosure55 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 2 carries one IMeasure rather than a set, unlike the sibling measure closures.
		return DataService.getImmediateIntermediatoryMeasure_aroundBody54((DataService)state[0],(DataService)state[1],(IMeasure) state[2],(JoinPoint) state[3]);
	}
}
