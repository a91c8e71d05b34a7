/*
 * Wraps the aggregate-data query values for AggregateStats.modifyQueryRunningCount; running it
 * enters getAggregatedDataFromInstaStats, which adds the slowest-query step around the body
 * closure.
 */
package com.welmerix.rubix.dao;

import insta.messages.DistributionInfo;
import insta.messages.OptionalParams;

import java.util.List;

import netreflex.messages.OpCodes;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InstaAdapter$AggregatedDataStatsClosure extends AroundClosure
{

    public InstaAdapter$AggregatedDataStatsClosure(Object args[])
    {
        super(args);
    }

    /**
     * The indexes must match the array built in getAggregatedDataFromInsta; the args parameter is
     * ignored.
     */
    public Object run(Object args[])
    {
        Object state[] = super.state;
        return InstaAdapter.getAggregatedDataFromInstaStats((InstaAdapter)state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (String)state[3], (List)state[4], (List)state[5], (List)state[6], (DistributionInfo)state[7], (OpCodes)state[8], (OptionalParams)state[9], (JoinPoint)state[10]);
    }
}
