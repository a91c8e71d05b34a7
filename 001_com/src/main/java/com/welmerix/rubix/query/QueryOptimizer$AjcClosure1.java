/*
 * Wraps the flow's getMeasureProcessorMap call for the logging aspect. run hands the stored
 * optimizer, flow and join point to getMeasureProcessorMapBody.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.workflow.Flow;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class QueryOptimizer$AjcClosure1 extends AroundClosure
{

    public QueryOptimizer$AjcClosure1(Object args[])
    {
        super(args);
    }

    public Object run(Object runArgs[])
    {
        Object args[] = state;
        
        
        return QueryOptimizer.getMeasureProcessorMapBody((QueryOptimizer)args[0], (Flow)args[1], (JoinPoint)args[2]);
    }
}
