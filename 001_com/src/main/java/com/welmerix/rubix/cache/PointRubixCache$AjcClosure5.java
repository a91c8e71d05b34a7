/*
 * Around closure that defers a PointRubixCache getTupleIDsFor call: run unpacks its state array
 * and forwards it to getTupleIDsFor_aroundBody4.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.parameters.FilterRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PointRubixCache$AjcClosure5 extends AroundClosure {

    public PointRubixCache$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        // Slot 0 is the caller and slot 1 the target; only the target's method runs.
        return PointRubixCache
                .getTupleIDsFor_aroundBody4(
                        (PointRubixCache) state[0],
                        (PointRubixCache) state[1],
                        (FilterRequest) state[2],
                        (JoinPoint) state[3]);
    }
}
