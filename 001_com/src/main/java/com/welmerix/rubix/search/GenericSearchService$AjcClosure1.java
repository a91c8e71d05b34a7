/*
 * Holds the service, request and join point so that the countersOnly around advice can run the
 * actual search body when it proceeds.
 */
package com.welmerix.rubix.search;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GenericSearchService$AjcClosure1 extends AroundClosure {
    public GenericSearchService$AjcClosure1(Object[] args) {
        super(args);
    }
    public Object run(Object[] args) {
        Object[] state = super.state;
        // Indexes 0, 1 and 2 must match the order in which GenericSearchService.search fills the
        // array.
        return GenericSearchService.search_aroundBody0((GenericSearchService)state[0], (SearchRequest)state[1],(JoinPoint) state[2]);
    }
}
