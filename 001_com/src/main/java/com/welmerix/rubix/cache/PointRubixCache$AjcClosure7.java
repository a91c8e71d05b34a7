/*
 * Around closure for a PointRubixCache convertToTimeseriesCds call; run unpacks its state array
 * and forwards it to convertToTimeseriesCds_aroundBody6.
 */
package com.welmerix.rubix.cache;

import java.util.Collection;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PointRubixCache$AjcClosure7 extends AroundClosure {

    public PointRubixCache$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // The state holds caller, target, start time, end time, input map, dimensions, measures,
        // granularity and join point in that order; the three times are unboxed with
        // Conversions.longValue before forwarding.
        return PointRubixCache
                .convertToTimeseriesCds_aroundBody6(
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
