/*
 * Replays stored arguments into OptimizedInstaAdapter.close_aroundBody48 as an AspectJ
 * AroundClosure when run.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure49 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure49(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Casts two adapters and a JoinPoint from fixed slots. Null is returned since the body
        // produces no value.
        OptimizedInstaAdapter.close_aroundBody48((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
