/*
 * Holds the service, the request and the join point; run unpacks them by position and returns what
 * searchBody returns.
 */
package com.welmerix.rubix.search;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SearchServiceSearchClosure extends AroundClosure {

    public SearchServiceSearchClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        return ((SearchService) state[0]).searchBody((SearchRequest) state[1], (JoinPoint) state[2]);
    }

}
