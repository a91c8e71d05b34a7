/*
 * AspectJ around closure for a close call: run reads the state given to the constructor, calls
 * close_aroundBody98 with its three entries, and returns null.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure99 extends AroundClosure {
    public OptimizedInstaAdapter$AjcClosure99(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        OptimizedInstaAdapter.close_aroundBody98((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
