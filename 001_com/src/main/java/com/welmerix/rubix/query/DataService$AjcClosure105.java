/*
 * Around-advice closure that runs applySubQueryFilter_aroundBody104 with the stored service pair,
 * a QueryRequest, a SubQueryFilter and the join point.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure105 extends AroundClosure {

    public DataService$AjcClosure105(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // Slot 2 is cast to the concrete QueryRequest, not IQueryRequest, so it must hold that
        // class.
        return DataService.applySubQueryFilter_aroundBody104((DataService) state[0], (DataService) state[1], (QueryRequest) state[2], (SubQueryFilter) state[3], (JoinPoint) state[4]);
    }
}
