/*
 * Around-advice closure for computeTimeseriesWithDistribution, called with two services, a
 * request, a sub-query filter, a boolean flag and the join point.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure131 extends AroundClosure {

    public DataService$AjcClosure131(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // Slot 4 holds the flag boxed; Conversions.booleanValue unwraps it for the primitive
        // parameter before the body runs.
        return DataService.computeTimeseriesWithDistribution_aroundBody130((DataService) state[0], (DataService) state[1], (IQueryRequest) state[2], (SubQueryFilter) state[3], Conversions.booleanValue(state[4]), (JoinPoint) state[5]);
    }
}
