/*
 * An AspectJ AroundClosure that forwards its captured arguments to
 * OptimizedInstaAdapter.close_aroundBody6 when run.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure7 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Only the stored state is read. Because the body returns nothing, run yields null.
        OptimizedInstaAdapter.close_aroundBody6((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
