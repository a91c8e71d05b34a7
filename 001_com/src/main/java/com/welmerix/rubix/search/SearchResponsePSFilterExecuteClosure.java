/*
 * Carries the filter, flow, request, response and join point in an Object array, so the logger
 * aspect's advice can run the Flow.execute call when it chooses.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.workflow.Flow;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SearchResponsePSFilterExecuteClosure extends AroundClosure {

    public SearchResponsePSFilterExecuteClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // Positions must match the array order built in SearchResponsePSFilter.filter; run ignores
        // its args and returns null because execute is void.
        Object[] state = (Object[]) this.state;
        SearchResponsePSFilter.executeBody((SearchResponsePSFilter) state[0], (Flow) state[1],
                (IRequest) state[2], (Response) state[3], (JoinPoint) state[4]);
        return null;
    }

}
