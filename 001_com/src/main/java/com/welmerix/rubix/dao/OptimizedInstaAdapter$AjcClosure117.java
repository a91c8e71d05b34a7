/*
 * AspectJ around-closure that proceeds into getLastBinPersistedTime_aroundBody116, passing a
 * TimeGranularity from slot 2 and a Service from slot 3 of the state array; the long it returns is
 * boxed with Conversions.longObject because run must return an Object.
 */
package com.welmerix.rubix.dao;

import com.welmerix.rubix.cache.TimeGranularity;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure117 extends AroundClosure
{
    public OptimizedInstaAdapter$AjcClosure117( Object[] state )
    {
        super( state );
    }

    public Object run( Object[] args )
    {
        Object state[] = this.state;
        return Conversions.longObject( OptimizedInstaAdapter.getLastBinPersistedTime_aroundBody116( (OptimizedInstaAdapter)state[0], (OptimizedInstaAdapter)state[1], (TimeGranularity)state[2], (Service)state[3], (JoinPoint)state[4] ) );
    }
}
