/*
 * Around-advice closure for getRootFilter: run passes two services, a list, a boolean flag and the
 * join point from its state.
 */
package com.welmerix.rubix.query;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure113 extends AroundClosure {

    public DataService$AjcClosure113(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // The flag is stored boxed in the state array; Conversions.booleanValue unwraps slot 3 for
        // the primitive parameter.
        return DataService.getRootFilter_aroundBody112((DataService) state[0], (DataService) state[1], (List) state[2], Conversions.booleanValue(state[3]), (JoinPoint) state[4]);
    }
}
