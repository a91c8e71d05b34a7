/*
 * Closure for the void removeMemberForResponseReceived body: run passes two services, a list, a
 * string and the join point taken from its state.
 */
package com.welmerix.rubix.query;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure101 extends AroundClosure {

    public DataService$AjcClosure101(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        DataService.removeMemberForResponseReceived_aroundBody100((DataService) state[0], (DataService) state[1], (List) state[2], (String) state[3], (JoinPoint) state[4]);
        // The body method returns nothing, so run yields null as its result.
        return null;
    }
}
