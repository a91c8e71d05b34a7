/*
 * Lets FirstBinLastBinStats.checkIfSlowestQuery proceed into getAllBinSourcesForBinClassBody,
 * using the captured adapter, bin class and join point in that order.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class InstaAdapter$AllBinSourcesBodyClosure extends AroundClosure
{

    public InstaAdapter$AllBinSourcesBodyClosure(Object args[])
    {
        super(args);
    }

    public Object run(Object args[])
    {
        Object state[] = super.state;
        return InstaAdapter.getAllBinSourcesForBinClassBody((InstaAdapter)state[0], (String)state[1], (JoinPoint)state[2]);
    }
}
