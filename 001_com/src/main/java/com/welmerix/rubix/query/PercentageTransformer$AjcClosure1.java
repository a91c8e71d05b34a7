/*
 * Wraps the servAggregate call for the logging aspect. The constructor stores the transformer,
 * data service, request and join point, and run passes them to servAggregateBody.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PercentageTransformer$AjcClosure1 extends AroundClosure
{

    public PercentageTransformer$AjcClosure1(Object args[])
    {
        super(args);
    }

    public Object run(Object runArgs[])
    {
        Object args[] = state;
        
        
        return PercentageTransformer.servAggregateBody((PercentageTransformer)args[0], (DataService)args[1], (IQueryRequest)args[2], (JoinPoint)args[3]);
    }
}
