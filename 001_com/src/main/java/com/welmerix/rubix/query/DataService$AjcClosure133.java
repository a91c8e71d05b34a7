/*
 * Around-advice closure that calls computeTimeseriesLocally_aroundBody132 with two stored
 * services, a request, a sub-query filter and the join point.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure133 extends AroundClosure {

    public DataService$AjcClosure133(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // Each slot is cast by position, so the order must match the body's parameters.
        return DataService.computeTimeseriesLocally_aroundBody132((DataService) state[0], (DataService) state[1], (IQueryRequest) state[2], (SubQueryFilter) state[3], (JoinPoint) state[4]);
    }
}
