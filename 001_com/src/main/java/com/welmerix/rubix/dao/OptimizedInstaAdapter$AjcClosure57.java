/*
 * An AspectJ AroundClosure that passes its stored TimeGranularity, Service and adapters to
 * OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody56.
 */
package com.welmerix.rubix.dao;

import com.welmerix.rubix.cache.TimeGranularity;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure57 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure57(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Because run must return an Object, the primitive long result is boxed through
        // Conversions.longObject. Misordered slots throw ClassCastException at these casts.
        return Conversions.longObject(OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody56((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (TimeGranularity) state[2], (Service) state[3], (JoinPoint) state[4]));
    }
}
