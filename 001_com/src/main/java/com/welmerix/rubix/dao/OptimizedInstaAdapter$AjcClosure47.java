/*
 * An AspectJ AroundClosure that calls
 * OptimizedInstaAdapter.generateAndPersistString2IdMapping_aroundBody46 with its captured state
 * and returns the outcome.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure47 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure47(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Slot 2 is passed on as a bare Object while the other slots are cast. The order is
        // adapter, adapter, Object, String, JoinPoint.
        return OptimizedInstaAdapter.generateAndPersistString2IdMapping_aroundBody46((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], state[2], (String) state[3], (JoinPoint) state[4]);
    }
}
