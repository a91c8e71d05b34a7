/*
 * Carries the arguments of the cube-taking getInstance overload through the tracing aspect. run
 * reads the 14 packed state slots in the order that overload stored them, unboxes the two flags
 * with Conversions.booleanValue, and calls getInstanceBody0, which forwards to the 13-argument
 * getInstance.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.ICube;

import java.util.Collection;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixCacheFactory$AjcClosure1 extends AroundClosure
{
    public RubixCacheFactory$AjcClosure1(Object[] closureState) {
        super(closureState);
    }
    
    public Object run(final Object[] args) {
        final Object[] state = super.state;
        // Slot order must match the Object[] built in RubixCacheFactory; a shifted index fails the
        // cast at runtime.
        return RubixCacheFactory.getInstanceBody0((CacheIdentifier)state[0], (TimeGranularity)state[1], (CacheType)state[2], (String)state[3], (Collection)state[4], (Collection)state[5], Conversions.booleanValue(state[6]), Conversions.booleanValue(state[7]), (String)state[8], (ICube)state[9], (String)state[10], (Set)state[11], (String)state[12], (JoinPoint)state[13]);
    }
    
}
