/*
 * Wraps servAggregateBody as an around-closure so logApiRequests runs the single-aggregate request
 * when it proceeds.
 */
package com.welmerix.rubix.query.remote.flex;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ServAggregateClosure extends AroundClosure {

    public ServAggregateClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // Slots follow servAggregate's array: service, remote request, join point.
        Object[] state = (Object[]) this.state;
        RubixService rubixService = (RubixService) state[0];
        QueryRequest queryRequest = (QueryRequest) state[1];
        JoinPoint thisJoinPoint = (JoinPoint) state[2];
        // Runs the request as a one-element batch and returns that element.
        return RubixService.servAggregateBody(rubixService, queryRequest, thisJoinPoint);
    }
}
