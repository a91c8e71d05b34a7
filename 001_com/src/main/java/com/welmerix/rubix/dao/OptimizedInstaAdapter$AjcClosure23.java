/*
 * AspectJ around-closure that proceeds into getAllBinSourcesForBinClass_aroundBody22 with the bin
 * class String from state slot 2 and the join point from slot 3, returning that body's result
 * unchanged.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure23 extends AroundClosure
{
    public OptimizedInstaAdapter$AjcClosure23( Object[] state )
    {
        super( state );
    }

    public Object run( Object[] args )
    {
        Object state[] = this.state;
        return OptimizedInstaAdapter.getAllBinSourcesForBinClass_aroundBody22( (OptimizedInstaAdapter)state[0], (OptimizedInstaAdapter)state[1], (String)state[2], (JoinPoint)state[3] );
    }
}
