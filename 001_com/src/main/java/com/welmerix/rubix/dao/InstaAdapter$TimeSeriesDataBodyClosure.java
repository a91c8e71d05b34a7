/*
 * Lets TimeSeriesStats.checkIfSlowestQuery proceed into getTimeSeriesDataFromInstaBody and its
 * Insta time-series call.
 */
package com.welmerix.rubix.dao;

import insta.messages.DistributionInfo;
import insta.messages.OptionalParams;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InstaAdapter$TimeSeriesDataBodyClosure extends AroundClosure
{

    public InstaAdapter$TimeSeriesDataBodyClosure(Object args[])
    {
        super(args);
    }

    /**
     * Unlike the aggregate closures, state[6] holds the boxed int periodicity and opParams comes
     * before distributionInfo; the order must match getTimeSeriesDataFromInstaStats.
     */
    public Object run(Object args[]) throws Throwable
    {
        Object state[] = super.state;
        return InstaAdapter.getTimeSeriesDataFromInstaBody((InstaAdapter)state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (String)state[3], (List)state[4], (List)state[5], Conversions.intValue(state[6]), (List)state[7], (OptionalParams)state[8], (DistributionInfo)state[9], (JoinPoint)state[10]);
    }
}
