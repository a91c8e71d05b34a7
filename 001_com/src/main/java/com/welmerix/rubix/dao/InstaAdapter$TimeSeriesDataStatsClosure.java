/*
 * Lets TimeSeriesStats.modifyQueryRunningCount proceed into getTimeSeriesDataFromInstaStats, which
 * adds the slowest-query step around the body closure.
 */
package com.welmerix.rubix.dao;

import insta.messages.DistributionInfo;
import insta.messages.OptionalParams;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InstaAdapter$TimeSeriesDataStatsClosure extends AroundClosure
{

    public InstaAdapter$TimeSeriesDataStatsClosure(Object args[])
    {
        super(args);
    }

    /**
     * The indexes follow the array built in getTimeSeriesDataFromInsta, and the int periodicity is
     * unboxed by Conversions.intValue.
     */
    public Object run(Object args[])
    {
        Object state[] = super.state;
        return InstaAdapter.getTimeSeriesDataFromInstaStats((InstaAdapter)state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (String)state[3], (List)state[4], (List)state[5], Conversions.intValue(state[6]), (List)state[7], (OptionalParams)state[8], (DistributionInfo)state[9], (JoinPoint)state[10]);
    }
}
