/*
 * An AspectJ AroundClosure that calls OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody66
 * with a stored TimeGranularity, Service and two adapters.
 */
package com.welmerix.rubix.dao;

import com.welmerix.rubix.cache.TimeGranularity;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure67 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure67(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // The long the body returns is boxed by Conversions.longObject because run returns Object.
        // Slot order must match the body's parameters, or a cast throws.
        return Conversions.longObject(OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody66((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (TimeGranularity) state[2], (Service) state[3], (JoinPoint) state[4]));
    }
}
