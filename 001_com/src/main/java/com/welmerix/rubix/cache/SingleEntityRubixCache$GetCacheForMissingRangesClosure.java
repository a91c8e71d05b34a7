/*
 * Packages a child-cache lookup for the tracing advice. Its run method reads state slots 0 to 3 as
 * the owner, the cache to search, the inner identifier and the join point, then calls
 * getCacheForMissingRanges.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.core.CacheIdentifier;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SingleEntityRubixCache$GetCacheForMissingRangesClosure extends AroundClosure {

    public SingleEntityRubixCache$GetCacheForMissingRangesClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] _AJ_args) {
        Object[] state = this.state;
        return SingleEntityRubixCache.getCacheForMissingRanges((SingleEntityRubixCache)state[0], (SingleEntityRubixCache)state[1], (CacheIdentifier)state[2], (JoinPoint)state[3]);
    }
}
