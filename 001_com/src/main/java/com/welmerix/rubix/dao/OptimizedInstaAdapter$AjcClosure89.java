/*
 * Replays stored call arguments into OptimizedInstaAdapter.close_aroundBody88 as an AspectJ
 * AroundClosure when run.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure89 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure89(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Casts two adapters and a JoinPoint from fixed slots of the state. Null is returned
        // because the body is void.
        OptimizedInstaAdapter.close_aroundBody88((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
