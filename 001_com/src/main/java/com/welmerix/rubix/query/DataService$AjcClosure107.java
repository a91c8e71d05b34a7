/*
 * Around-advice closure that calls getNonDisjointMeasures_aroundBody106 with two stored services,
 * a Set and the join point.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure107 extends AroundClosure {

    public DataService$AjcClosure107(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // The Set is cast as a raw type, so element types are not checked here.
        return DataService.getNonDisjointMeasures_aroundBody106((DataService) state[0], (DataService) state[1], (Set) state[2], (JoinPoint) state[3]);
    }
}
