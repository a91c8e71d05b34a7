/*
 * Around-advice closure that calls getConvertibleMeasures_aroundBody20 with two stored services, a
 * raw Set and the join point.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure21 extends AroundClosure {

    public DataService$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // The result is returned uncast; the advice caller casts it.
        return DataService.getConvertibleMeasures_aroundBody20((DataService) state[0], (DataService) state[1], (Set) state[2], (JoinPoint) state[3]);
    }
}
