/*
 * An AspectJ AroundClosure that feeds its captured state to
 * OptimizedInstaAdapter.getAllBinSourcesForBinClassActual_aroundBody32 and hands back the result.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure33 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure33(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Four slots in order: two adapters, a String and the JoinPoint. The run parameter is
        // unused, and the body's result passes through unchanged.
        return OptimizedInstaAdapter.getAllBinSourcesForBinClassActual_aroundBody32((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (String) state[2], (JoinPoint) state[3]);
    }
}
