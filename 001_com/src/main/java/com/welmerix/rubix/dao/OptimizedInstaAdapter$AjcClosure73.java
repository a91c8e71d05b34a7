/*
 * An AspectJ AroundClosure that replays a stored String and Service, plus two adapters, into
 * OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody72.
 */
package com.welmerix.rubix.dao;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure73 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure73(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // The primitive long result is boxed via Conversions.longObject to fit run's Object
        // return. Slot 2 here is a String, not a TimeGranularity.
        return Conversions.longObject(OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody72((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (String) state[2], (Service) state[3], (JoinPoint) state[4]));
    }
}
