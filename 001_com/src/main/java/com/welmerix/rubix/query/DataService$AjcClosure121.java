/*
 * Around-advice closure for the void replaceGenericMeasureConvertor body, fed two services, a
 * workflow Request and the join point from its state.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.workflow.Request;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure121 extends AroundClosure {

    public DataService$AjcClosure121(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        DataService.replaceGenericMeasureConvertor_aroundBody120((DataService) state[0], (DataService) state[1], (Request) state[2], (JoinPoint) state[3]);
        // The body returns nothing, so run yields null to keep the Object return type.
        return null;
    }
}
