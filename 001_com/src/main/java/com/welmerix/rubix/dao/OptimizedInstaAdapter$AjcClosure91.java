/*
 * AspectJ around closure for a close call: run ignores its own argument, casts the stored state
 * entries and hands them to close_aroundBody90, then returns null.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure91 extends AroundClosure {
    public OptimizedInstaAdapter$AjcClosure91(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        OptimizedInstaAdapter.close_aroundBody90((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
