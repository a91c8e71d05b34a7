/*
 * AspectJ around closure for getLastBinPersistedTime: run casts the stored adapters, String,
 * Service and join point, calls getLastBinPersistedTime_aroundBody96, and boxes the long result
 * with Conversions.longObject for the Object return.
 */
package com.welmerix.rubix.dao;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure97 extends AroundClosure {
    public OptimizedInstaAdapter$AjcClosure97(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return Conversions.longObject(OptimizedInstaAdapter.getLastBinPersistedTime_aroundBody96((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (String) state[2], (Service) state[3], (JoinPoint) state[4]));
    }
}
