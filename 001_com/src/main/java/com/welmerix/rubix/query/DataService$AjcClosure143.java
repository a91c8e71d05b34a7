/*
 * Around-advice closure that calls getNonDisjointMeasure_aroundBody142 with two stored services,
 * an IMeasure and the join point.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure143 extends AroundClosure {

    public DataService$AjcClosure143(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // The result goes back as Object, so the caller must cast it to the expected type.
        return DataService.getNonDisjointMeasure_aroundBody142((DataService) state[0], (DataService) state[1], (IMeasure) state[2], (JoinPoint) state[3]);
    }
}
