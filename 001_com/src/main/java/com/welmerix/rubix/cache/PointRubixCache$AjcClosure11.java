/*
 * Around closure for a PointRubixCache convertToTimeseriesCds call: run unpacks its nine state
 * slots and forwards them to convertToTimeseriesCds_aroundBody10.
 */
package com.welmerix.rubix.cache;

import java.util.Collection;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PointRubixCache$AjcClosure11 extends AroundClosure {

	public PointRubixCache$AjcClosure11(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = (Object[]) this.state;
		// Slots 2, 3 and 7 hold the boxed start time, end time and granularity, unboxed with
		// Conversions.longValue.
		return PointRubixCache
				.convertToTimeseriesCds_aroundBody10(
						(PointRubixCache) state[0],
						(PointRubixCache) state[1],
						Conversions.longValue(state[2]),
						Conversions.longValue(state[3]),
						(Map) state[4],
						(Collection) state[5],
						(Collection) state[6],
						Conversions.longValue(state[7]),
						(JoinPoint) state[8]);
	}
}
