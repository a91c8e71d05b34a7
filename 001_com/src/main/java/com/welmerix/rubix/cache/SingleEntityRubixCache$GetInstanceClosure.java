/*
 * Packages a child cache creation for the tracing advice. Its run method unpacks seventeen state
 * slots and passes them to createRubixCache, which forwards all of them except the first and last
 * to RubixCacheFactory.getInstance.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.ICube;

import java.util.Collection;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleEntityRubixCache$GetInstanceClosure extends AroundClosure {

    public SingleEntityRubixCache$GetInstanceClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] _AJ_args) {
        Object[] state = this.state;
        // The slot order must match the array built in SingleEntityRubixCache.get: slot 0 is the
        // owner, slots 1 to 15 are the getInstance arguments in call order, and slot 16 is the
        // join point. Boolean values arrive boxed and are unboxed with Conversions.booleanValue.
        return SingleEntityRubixCache.createRubixCache((SingleEntityRubixCache)state[0], (CacheIdentifier)state[1], (TimeGranularity)state[2], (CacheType)state[3], (String)state[4], (Collection)state[5], (Collection)state[6], Conversions.booleanValue(state[7]), Conversions.booleanValue(state[8]), (String)state[9], (ICube)state[10], (String)state[11], (Set)state[12], (String)state[13], Conversions.booleanValue(state[14]), Conversions.booleanValue(state[15]), (JoinPoint)state[16]);
    }
}
