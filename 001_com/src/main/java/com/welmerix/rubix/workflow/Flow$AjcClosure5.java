/*
 * Closure for completeByteBufferRecordTimeSeries. run reads seven slots from the state array and
 * returns the result of Flow.completeByteBufferRecordTimeSeries_aroundBody4.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.IMeasure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure5 extends AroundClosure {

	public Flow$AjcClosure5(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		Object target = this.state[1];
		Object firstTimes = this.state[2];
		Object secondTimes = this.state[3];
		// Slot 4 holds an array of the project's ByteBuffer type, not java.nio's, and is cast back
		// before the call.
		Object buffers = this.state[4];
		Object measure = this.state[5];
		Object joinPoint = this.state[6];
		return Flow
				.completeByteBufferRecordTimeSeries_aroundBody4(
						(Flow) flow, (Flow) target, (long[]) firstTimes,
						(long[]) secondTimes, (ByteBuffer[]) buffers,
						(IMeasure) measure, (JoinPoint) joinPoint);
	}
}
