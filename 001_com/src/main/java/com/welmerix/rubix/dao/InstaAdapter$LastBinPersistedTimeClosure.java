/*
 * Lets Logger.countersOnly proceed into getLastBinPersistedTime, which is called on the adapter in
 * the second state slot rather than the first.
 */
package com.welmerix.rubix.dao;

import netreflex.messages.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InstaAdapter$LastBinPersistedTimeClosure extends AroundClosure
{

    public InstaAdapter$LastBinPersistedTimeClosure(Object args[])
    {
        super(args);
    }

    public Object run(Object args[])
    {
        Object state[] = super.state;
        // The long result is boxed because run returns Object; the caller unboxes it with
        // Conversions.longValue.
        return Conversions.longObject(InstaAdapter.getLastBinPersistedTimeBody((InstaAdapter)state[0], (InstaAdapter)state[1], (String)state[2], (Service)state[3], (JoinPoint)state[4]));
    }
}
