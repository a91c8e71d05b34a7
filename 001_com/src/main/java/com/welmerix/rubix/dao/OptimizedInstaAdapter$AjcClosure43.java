/*
 * An AspectJ AroundClosure that forwards captured state to
 * OptimizedInstaAdapter.generateAndPersistString2IdMapping_aroundBody42 and returns its result.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure43 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure43(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Five slots: two adapters, an uncast Object, a String and the JoinPoint. Slot 2 goes
        // through as a plain Object, so it has no cast check here.
        return OptimizedInstaAdapter.generateAndPersistString2IdMapping_aroundBody42((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], state[2], (String) state[3], (JoinPoint) state[4]);
    }
}
