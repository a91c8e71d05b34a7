/*
 * AspectJ around-closure that proceeds into retrieveId2StringMapping_aroundBody136; state slot 2
 * is passed on as a plain Object without a cast, slot 3 as a List, and the result is returned as
 * is.
 */
package com.welmerix.rubix.dao;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure137 extends AroundClosure
{
    public OptimizedInstaAdapter$AjcClosure137( Object[] state )
    {
        super( state );
    }

    public Object run( Object[] args )
    {
        Object state[] = this.state;
        return OptimizedInstaAdapter.retrieveId2StringMapping_aroundBody136( (OptimizedInstaAdapter)state[0], (OptimizedInstaAdapter)state[1], state[2], (List)state[3], (JoinPoint)state[4] );
    }
}
