/*
 * Wraps servTimeseriesMultipleBody as an around-closure so logApiRequests runs the time-series
 * batch when it proceeds.
 */
package com.welmerix.rubix.query.remote.flex;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ServTimeseriesMultipleClosure extends AroundClosure {

    public ServTimeseriesMultipleClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // Slots follow servTimeseriesMultiple's array: service, request list, join point.
        Object[] state = (Object[]) this.state;
        RubixService rubixService = (RubixService) state[0];
        List queryRequests = (List) state[1];
        JoinPoint thisJoinPoint = (JoinPoint) state[2];
        // Returns responses in the same order as the request list.
        return RubixService.servTimeseriesMultipleBody(rubixService, queryRequests, thisJoinPoint);
    }
}
