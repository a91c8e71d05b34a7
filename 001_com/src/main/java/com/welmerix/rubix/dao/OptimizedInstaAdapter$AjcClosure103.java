/*
 * AspectJ around-closure that proceeds into getLastBinPersistedTime_aroundBody102 with a String
 * and a Service taken from state slots 2 and 3; the long result is boxed by Conversions.longObject
 * because run must return an Object.
 */
package com.welmerix.rubix.dao;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class OptimizedInstaAdapter$AjcClosure103 extends AroundClosure
{
    public OptimizedInstaAdapter$AjcClosure103( Object[] state )
    {
        super( state );
    }

    public Object run( Object[] args )
    {
        Object state[] = this.state;
        return Conversions.longObject( OptimizedInstaAdapter.getLastBinPersistedTime_aroundBody102( (OptimizedInstaAdapter)state[0], (OptimizedInstaAdapter)state[1], (String)state[2], (Service)state[3], (JoinPoint)state[4] ) );
    }
}
