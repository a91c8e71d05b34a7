/*
 * Holds a captured String, Service and two adapters in an AspectJ AroundClosure and replays them
 * into OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody82.
 */
package com.welmerix.rubix.dao;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure83 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure83(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // The body's primitive long is boxed by Conversions.longObject so run can return it. Slot
        // 2 is cast to String.
        return Conversions.longObject(OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody82((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (String) state[2], (Service) state[3], (JoinPoint) state[4]));
    }
}
