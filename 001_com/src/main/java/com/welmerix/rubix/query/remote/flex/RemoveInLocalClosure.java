/*
 * Wraps the sub-query cache clear that follows timestamp removal in removeInLocal as an
 * around-closure for tracecall.
 */
package com.welmerix.rubix.query.remote.flex;

import com.welmerix.rubix.query.DataService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RemoveInLocalClosure extends AroundClosure {

    public RemoveInLocalClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // Slots follow removeInLocal's array: service, data service, join point.
        Object[] state = (Object[]) this.state;
        RubixService rubixService = (RubixService) state[0];
        DataService dataService = (DataService) state[1];
        JoinPoint thisJoinPoint = (JoinPoint) state[2];
        RubixService.removeInLocalBody(rubixService, dataService, thisJoinPoint);
        // The wrapped call is void, so the closure always yields null.
        return null;
    }
}
