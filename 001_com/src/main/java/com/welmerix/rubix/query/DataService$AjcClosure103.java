/*
 * Closure for the void mergeData body: run casts its state to a service, a TimeseriesTableData, an
 * AbstractTableData and a join point, then calls mergeData_aroundBody102.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.TimeseriesTableData;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure103 extends AroundClosure {

    public DataService$AjcClosure103(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        DataService.mergeData_aroundBody102((DataService) state[0], (TimeseriesTableData) state[1], (AbstractTableData) state[2], (JoinPoint) state[3]);
        // There is no value to hand back, so null is returned.
        return null;
    }
}
