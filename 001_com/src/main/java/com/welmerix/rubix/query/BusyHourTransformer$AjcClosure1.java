/*
 * Holds the busy hour transformer, the data service, the request and the join point in its state
 * array. run ignores its arguments and passes those four, in that order, to
 * servTimeseries_aroundBody0.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BusyHourTransformer$AjcClosure1 extends AroundClosure
{

    public Object run(Object[] args)
    {
        Object[] state = super.state;
        return BusyHourTransformer.servTimeseries_aroundBody0((BusyHourTransformer) state[0], (DataService) state[1],
                (IQueryRequest) state[2], (JoinPoint) state[3]);
    }

    public BusyHourTransformer$AjcClosure1(Object[] args)
    {
        super(args);
    }
}
