/*
 * Around-advice closure that calls initSubqueryCache_aroundBody148 with the two stored service
 * references and the join point.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure149 extends AroundClosure {

    public DataService$AjcClosure149(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // Slot 2 must hold the JoinPoint; its run ignores its own args.
        return DataService.initSubqueryCache_aroundBody148((DataService) state[0], (DataService) state[1], (JoinPoint) state[2]);
    }
}
