/*
 * An AspectJ AroundClosure that carries captured arguments and forwards them to
 * OptimizedInstaAdapter.close_aroundBody4 on run.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure5 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Only the captured state is used, not run's array. A void body means the result is null.
        OptimizedInstaAdapter.close_aroundBody4((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
