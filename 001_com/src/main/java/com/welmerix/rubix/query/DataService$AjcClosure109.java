/*
 * Around-advice closure that calls servTimeseriesTableData_aroundBody108 with two stored services,
 * a query request and the join point.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure109 extends AroundClosure {

    public DataService$AjcClosure109(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // A slot of the wrong type fails here with ClassCastException.
        return DataService.servTimeseriesTableData_aroundBody108((DataService) state[0], (DataService) state[1], (IQueryRequest) state[2], (JoinPoint) state[3]);
    }
}
