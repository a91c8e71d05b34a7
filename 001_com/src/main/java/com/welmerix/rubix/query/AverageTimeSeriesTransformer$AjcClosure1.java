/*
 * Carries the transformer, the data service, the request and the join point in its state array.
 * When run is called, it ignores its arguments and passes those four, in that order, to
 * servAggregate_aroundBody0.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AverageTimeSeriesTransformer$AjcClosure1 extends AroundClosure
{

    public Object run(Object[] args)
    {
        Object[] state = super.state;
        return AverageTimeSeriesTransformer.servAggregate_aroundBody0((AverageTimeSeriesTransformer) state[0],
                (DataService) state[1], (IQueryRequest) state[2], (JoinPoint) state[3]);
    }

    public AverageTimeSeriesTransformer$AjcClosure1(Object[] args)
    {
        super(args);
    }
}
