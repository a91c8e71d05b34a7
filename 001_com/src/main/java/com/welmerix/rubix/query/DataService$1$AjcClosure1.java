/*
 * Around-advice closure for the traced computeAggregate call made by the cache loader; run unpacks
 * the stored state and calls computeAggregate_aroundBody0.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$1$AjcClosure1 extends AroundClosure {

    public DataService$1$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // The slots follow the array that DataService$1.load builds: loader, service, request,
        // filter and join point.
        return DataService$1.computeAggregate_aroundBody0((DataService$1) state[0], (DataService) state[1], (IQueryRequest) state[2], (SubQueryFilter) state[3], (JoinPoint) state[4]);
    }
}
