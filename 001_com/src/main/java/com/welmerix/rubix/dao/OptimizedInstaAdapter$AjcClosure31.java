/*
 * An AspectJ AroundClosure whose run unpacks its captured state and returns whatever
 * OptimizedInstaAdapter.getAllBinSourcesForBinClass_aroundBody30 produces.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure31 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure31(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Only three slots: the adapter, a String, then the JoinPoint. If the order shifts, the
        // casts throw ClassCastException.
        return OptimizedInstaAdapter.getAllBinSourcesForBinClass_aroundBody30((OptimizedInstaAdapter) state[0], (String) state[1], (JoinPoint) state[2]);
    }
}
