/*
 * AspectJ around closure for a close call: the stored state holds two adapters and the join point,
 * which run passes to close_aroundBody94 before returning null.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure95 extends AroundClosure {
    public OptimizedInstaAdapter$AjcClosure95(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        OptimizedInstaAdapter.close_aroundBody94((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
