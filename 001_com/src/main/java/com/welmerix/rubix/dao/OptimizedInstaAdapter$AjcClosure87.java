/*
 * An AspectJ AroundClosure that returns, boxed, the long from
 * OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody86 called with its stored String and
 * Service.
 */
package com.welmerix.rubix.dao;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure87 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure87(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Conversions.longObject wraps the primitive so the result fits Object. Run's own argument
        // array is ignored in favour of the captured state.
        return Conversions.longObject(OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody86((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (String) state[2], (Service) state[3], (JoinPoint) state[4]));
    }
}
