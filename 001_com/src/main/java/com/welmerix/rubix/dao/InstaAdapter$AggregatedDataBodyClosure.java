/*
 * Carries the eleven arguments of an aggregate-data query, with the adapter first and the join
 * point last, so AggregateStats.checkIfSlowestQuery can proceed into
 * getAggregatedDataFromInstaBody and its Insta call.
 */
package com.welmerix.rubix.dao;

import insta.messages.DistributionInfo;
import insta.messages.OptionalParams;

import java.util.List;

import netreflex.messages.OpCodes;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InstaAdapter$AggregatedDataBodyClosure extends AroundClosure
{

    public InstaAdapter$AggregatedDataBodyClosure(Object args[])
    {
        super(args);
    }

    /**
     * Reads the state given to the constructor rather than args, and unboxes the two longs with
     * Conversions.
     */
    public Object run(Object args[]) throws Throwable
    {
        Object state[] = super.state;
        return InstaAdapter.getAggregatedDataFromInstaBody((InstaAdapter)state[0], Conversions.longValue(state[1]), Conversions.longValue(state[2]), (String)state[3], (List)state[4], (List)state[5], (List)state[6], (DistributionInfo)state[7], (OpCodes)state[8], (OptionalParams)state[9], (JoinPoint)state[10]);
    }
}
