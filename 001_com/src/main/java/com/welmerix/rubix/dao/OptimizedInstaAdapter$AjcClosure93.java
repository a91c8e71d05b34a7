/*
 * AspectJ around closure for getLastBinPersistedTime: run takes the five stored state entries,
 * calls getLastBinPersistedTime_aroundBody92 with them, and boxes its long result through
 * Conversions.longObject, since run must return an Object.
 */
package com.welmerix.rubix.dao;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure93 extends AroundClosure {
    public OptimizedInstaAdapter$AjcClosure93(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return Conversions.longObject(OptimizedInstaAdapter.getLastBinPersistedTime_aroundBody92((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (String) state[2], (Service) state[3], (JoinPoint) state[4]));
    }
}
