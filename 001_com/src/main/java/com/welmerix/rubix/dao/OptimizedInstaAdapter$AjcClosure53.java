/*
 * An AspectJ AroundClosure that replays captured arguments, including a TimeGranularity and a
 * Service, into OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody52.
 */
package com.welmerix.rubix.dao;

import com.welmerix.rubix.cache.TimeGranularity;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure53 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure53(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // The body returns a primitive long, and Conversions.longObject boxes it so run can return
        // an Object. The slot order is adapter, adapter, TimeGranularity, Service, JoinPoint.
        return Conversions.longObject(OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody52((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (TimeGranularity) state[2], (Service) state[3], (JoinPoint) state[4]));
    }
}
