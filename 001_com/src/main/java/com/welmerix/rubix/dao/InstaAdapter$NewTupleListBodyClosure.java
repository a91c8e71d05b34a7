/*
 * Lets DimensionSetApiStats.checkIfSlowestQuery proceed into getNewTupleListFromInstaBody, which
 * makes the Thrift getNewTupleList call.
 */
package com.welmerix.rubix.dao;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InstaAdapter$NewTupleListBodyClosure extends AroundClosure
{

    public InstaAdapter$NewTupleListBodyClosure(Object args[])
    {
        super(args);
    }

    /**
     * The state is the adapter, the boxed startTime, binClassType, granName, dimensionFilter and
     * the join point; args is ignored.
     */
    public Object run(Object args[]) throws Throwable
    {
        Object state[] = super.state;
        return InstaAdapter.getNewTupleListFromInstaBody((InstaAdapter)state[0], Conversions.longValue(state[1]), (String)state[2], (String)state[3], (List)state[4], (JoinPoint)state[5]);
    }
}
