/*
 * Lets DimensionSetApiStats.modifyQueryRunningCount proceed into getNewTupleListFromInstaStats,
 * which wraps the body closure in the slowest-query step.
 */
package com.welmerix.rubix.dao;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InstaAdapter$NewTupleListStatsClosure extends AroundClosure
{

    public InstaAdapter$NewTupleListStatsClosure(Object args[])
    {
        super(args);
    }

    /**
     * Reads the same six state values, in the order built by getNewTupleListFromInsta.
     */
    public Object run(Object args[])
    {
        Object state[] = super.state;
        return InstaAdapter.getNewTupleListFromInstaStats((InstaAdapter)state[0], Conversions.longValue(state[1]), (String)state[2], (String)state[3], (List)state[4], (JoinPoint)state[5]);
    }
}
