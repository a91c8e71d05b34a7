/*
 * AspectJ around closure for a close call: the constructor stores the captured state array, and
 * run passes its three entries to close_aroundBody8, returning null.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure9 extends AroundClosure {
    public OptimizedInstaAdapter$AjcClosure9(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        OptimizedInstaAdapter.close_aroundBody8((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
