/*
 * Around-advice closure for getCube_aroundBody122; slot 1 holds a Flow rather than a second
 * DataService, followed by an IRequest and the join point.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.workflow.Flow;
import com.welmerix.rubix.workflow.IRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure123 extends AroundClosure {

    public DataService$AjcClosure123(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // Putting anything but a Flow in slot 1 fails here with ClassCastException.
        return DataService.getCube_aroundBody122((DataService) state[0], (Flow) state[1], (IRequest) state[2], (JoinPoint) state[3]);
    }
}
