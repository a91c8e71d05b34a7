/*
 * Around-advice closure that calls getIntermediaryConvertorMeasure_aroundBody128 with two stored
 * services, a raw Set and the join point.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure129 extends AroundClosure {

    public DataService$AjcClosure129(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // The Set is cast as a raw type, so its elements are not checked at this point.
        return DataService.getIntermediaryConvertorMeasure_aroundBody128((DataService) state[0], (DataService) state[1], (Set) state[2], (JoinPoint) state[3]);
    }
}
