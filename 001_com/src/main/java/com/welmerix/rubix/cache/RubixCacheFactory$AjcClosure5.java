/*
 * Carries the arguments of the 7-argument getInstance overload through the tracing aspect. run
 * unpacks 10 state slots, including the SE bin source and a null cube, unboxes both flags, and
 * calls getInstanceBody4. That method forwards to the cube-taking 9-argument overload.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.ICube;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixCacheFactory$AjcClosure5 extends AroundClosure
{
    public RubixCacheFactory$AjcClosure5(Object[] closureState) {
        super(closureState);
    }
    
    public Object run(final Object[] args) {
        final Object[] state = super.state;
        return RubixCacheFactory.getInstanceBody4((CacheIdentifier)state[0], (TimeGranularity)state[1], (CacheType)state[2], (String)state[3], (Collection)state[4], (Collection)state[5], Conversions.booleanValue(state[6]), Conversions.booleanValue(state[7]), (ICube)state[8], (JoinPoint)state[9]);
    }
    
}
