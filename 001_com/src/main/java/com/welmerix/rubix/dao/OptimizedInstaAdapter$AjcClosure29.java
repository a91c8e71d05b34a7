/*
 * AspectJ around-closure for getAllBinSourcesForBinClass_aroundBody28; unlike its siblings its
 * state holds one adapter slot, so the String sits in slot 1 and the join point in slot 2.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure29 extends AroundClosure
{
    public OptimizedInstaAdapter$AjcClosure29( Object[] state )
    {
        super( state );
    }

    public Object run( Object[] args )
    {
        Object state[] = this.state;
        return OptimizedInstaAdapter.getAllBinSourcesForBinClass_aroundBody28( (OptimizedInstaAdapter)state[0], (String)state[1], (JoinPoint)state[2] );
    }
}
