/*
 * An AspectJ AroundClosure that forwards stored arguments to
 * OptimizedInstaAdapter.close_aroundBody80 when run.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure81 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure81(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // The array passed to run goes unused. Null is returned since the body yields no value.
        OptimizedInstaAdapter.close_aroundBody80((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
