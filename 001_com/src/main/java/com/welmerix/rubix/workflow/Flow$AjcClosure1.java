/*
 * An AspectJ around-advice closure for getCubeData. The constructor hands the intercepted call's
 * receiver, its arguments and its JoinPoint to the inherited state array. run unpacks those
 * thirteen slots in a fixed order and calls Flow.getCubeData_aroundBody0, returning its result.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.util.QueryOptionalParam;

import java.util.Collection;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Flow$AjcClosure1 extends AroundClosure {

	public Flow$AjcClosure1(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object controller = this.state[1];
		Object cube = this.state[2];
		Object set = this.state[3];
		Object filterRequest = this.state[4];
		// Slots 5 and 6 hold boxed longs, so Conversions turns them back into primitives before
		// the call. Every slot index must match the order in which the array was filled, or a cast
		// throws ClassCastException.
		long startTime = Conversions.longValue(this.state[5]);
		long endTime = Conversions.longValue(this.state[6]);
		Object firstCollection = this.state[7];
		Object secondCollection = this.state[8];
		Object text = this.state[9];
		Object requestDataType = this.state[10];
		Object queryOptionalParam = this.state[11];
		Object joinPoint = this.state[12];
		return Flow.getCubeData_aroundBody0((Flow) flow,
				(Controller) controller, (ICube) cube, (Set) set,
				(FilterRequest) filterRequest, startTime, endTime, (Collection) firstCollection,
				(Collection) secondCollection, (String) text,
				(RequestDataType) requestDataType, (QueryOptionalParam) queryOptionalParam,
				(JoinPoint) joinPoint);
	}
}
