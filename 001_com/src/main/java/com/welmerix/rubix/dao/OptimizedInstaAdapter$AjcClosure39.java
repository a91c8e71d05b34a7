/*
 * Wraps captured call arguments as an AspectJ AroundClosure and, on run, forwards them to
 * OptimizedInstaAdapter.close_aroundBody38.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure39 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure39(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Uses the stored state rather than run's argument. Null comes back because the body has
        // no result.
        OptimizedInstaAdapter.close_aroundBody38((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
