/*
 * Lets AspectJ around advice reach the getCubeData logic. The constructor keeps the argument array
 * as closure state, and run() unpacks it in fixed slot order, casting each slot back to its type.
 * It then forwards every value to Controller.getCubeData_aroundBody6 and returns that method's
 * result.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Controller$AjcClosure7 extends AroundClosure {

	public Controller$AjcClosure7(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = ((Object[])this.state);
		Controller target = (Controller)state[0];
		Controller controller = (Controller)state[1];
		ICube dimensionCube = (ICube)state[2];
		LinkedHashMap idFilterMap = (LinkedHashMap)state[3];
		Collection forLessGran = (Collection)state[4];
		FilterRequest filterRequest = (FilterRequest)state[5];
		// Slots 6 and 7 hold the times as boxed objects, so Conversions.longValue unboxes them.
		// The slot order must match the order in which the state array was filled, or the casts
		// fail.
		long startTime = Conversions.longValue(state[6]);
		long endTime = Conversions.longValue(state[7]);
		Collection methodAnnotator = (Collection)state[8];
		Collection allMeasures = (Collection)state[9];
		String interval = (String)state[10];
		RequestDataType requestDataType = (RequestDataType)state[11];
		QueryOptionalParam optionalParam = (QueryOptionalParam)state[12];
		JoinPoint joinPoint = (JoinPoint)state[13];
		Object result = Controller.getCubeData_aroundBody6(target, controller, dimensionCube, idFilterMap, forLessGran, filterRequest, startTime, endTime, methodAnnotator, allMeasures, interval, requestDataType, optionalParam, joinPoint);
		return result;
	}
}
