/*
 * Lets FirstBinLastBinStats.modifyQueryRunningCount proceed into getAllBinSourcesForBinClassStats,
 * which adds the slowest-query step; the state is the adapter, the bin class and the join point.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class InstaAdapter$AllBinSourcesStatsClosure extends AroundClosure
{

    public InstaAdapter$AllBinSourcesStatsClosure(Object args[])
    {
        super(args);
    }

    public Object run(Object args[])
    {
        Object state[] = super.state;
        return InstaAdapter.getAllBinSourcesForBinClassStats((InstaAdapter)state[0], (String)state[1], (JoinPoint)state[2]);
    }
}
