/*
 * An AspectJ AroundClosure that calls
 * OptimizedInstaAdapter.getAllBinSourcesForBinClassActual_aroundBody36 with its captured state and
 * returns the body's result.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure37 extends AroundClosure {

    public OptimizedInstaAdapter$AjcClosure37(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Reads two adapters, a String and the JoinPoint from fixed slots. The array passed to run
        // is ignored in favour of the stored state.
        return OptimizedInstaAdapter.getAllBinSourcesForBinClassActual_aroundBody36((OptimizedInstaAdapter) state[0], (OptimizedInstaAdapter) state[1], (String) state[2], (JoinPoint) state[3]);
    }
}
