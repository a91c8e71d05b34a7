/*
 * Around-advice closure for processFilter: run passes two services, a sub-query filter, a query
 * request, an IGenericConfig and the join point.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.configuration.IGenericConfig;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure13 extends AroundClosure {

    public DataService$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // Here the filter comes before the request, the reverse of the other closures, so slots 2
        // and 3 must be stored in that order.
        return DataService.processFilter_aroundBody12((DataService) state[0], (DataService) state[1], (SubQueryFilter) state[2], (IQueryRequest) state[3], (IGenericConfig) state[4], (JoinPoint) state[5]);
    }
}
