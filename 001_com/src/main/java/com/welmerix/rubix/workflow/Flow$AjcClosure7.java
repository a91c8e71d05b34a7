/*
 * Closure for completeDoubleRecordTimeSeries; run unpacks seven stored values and returns the
 * result of Flow.completeDoubleRecordTimeSeries_aroundBody6.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.IMeasure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure7 extends AroundClosure {

	public Flow$AjcClosure7(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object firstTimes = this.state[2];
		Object secondTimes = this.state[3];
		// Slots 2 to 4 are arrays, two of long and one of double, restored by plain casts.
		Object values = this.state[4];
		Object measure = this.state[5];
		Object joinPoint = this.state[6];
		return Flow
				.completeDoubleRecordTimeSeries_aroundBody6(
						(Flow) flow, (Flow) target, (long[]) firstTimes,
						(long[]) secondTimes, (double[]) values, (IMeasure) measure,
						(JoinPoint) joinPoint);
	}
}
