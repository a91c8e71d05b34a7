/*
 * Wraps a non-loading aggregate read of rrCache as an around-closure for
 * AggregateStats.processQuery.
 */
package com.welmerix.rubix.query.remote.flex;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetAggregateFromRRCacheClosure extends AroundClosure {

    public GetAggregateFromRRCacheClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // Slots follow getAggregateFromRRCache's array: service, cache key, join point.
        Object[] state = (Object[]) this.state;
        RubixService rubixService = (RubixService) state[0];
        Object key = (Object) state[1];
        JoinPoint thisJoinPoint = (JoinPoint) state[2];
        // A cache miss yields null; nothing is loaded.
        return RubixService.getAggregateFromRRCacheBody(rubixService, key, thisJoinPoint);
    }
}
