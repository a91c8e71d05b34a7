/*
 * Wraps the call that clears the data service's local sub-query cache as an AspectJ
 * around-closure, so aspect advice can run it when it proceeds.
 */
package com.welmerix.rubix.query.remote.flex;

import com.welmerix.rubix.query.DataService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ClearLocalSubQueryCacheClosure extends AroundClosure {

    public ClearLocalSubQueryCacheClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // Slots follow the array built in clearLocalSubQueryCache: service, data service, join
        // point.
        Object[] state = (Object[]) this.state;
        RubixService rubixService = (RubixService) state[0];
        DataService dataService = (DataService) state[1];
        JoinPoint thisJoinPoint = (JoinPoint) state[2];
        RubixService.clearLocalSubQueryCacheBody(rubixService, dataService, thisJoinPoint);
        // The wrapped call is void, so the closure always yields null.
        return null;
    }
}
