/*
 * An AspectJ AroundClosure that calls OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody76
 * with captured adapters, a String and a Service.
 */
package com.welmerix.rubix.dao;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure77 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure77(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Conversions.longObject turns the body's long into an Object. The slots are adapter,
        // adapter, String, Service, JoinPoint, and a mismatch throws ClassCastException.
        return Conversions.longObject(OptimizedInstaAdapter.getFirstBinPersistedTime_aroundBody76((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (String) state[2], (Service) state[3], (JoinPoint) state[4]));
    }
}
