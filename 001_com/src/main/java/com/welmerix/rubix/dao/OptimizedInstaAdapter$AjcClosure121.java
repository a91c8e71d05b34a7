/*
 * AspectJ around-closure letting advice proceed into close_aroundBody120; slots 0 and 1 are cast
 * to the adapter, slot 2 to the join point, and run always returns null.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OptimizedInstaAdapter$AjcClosure121 extends AroundClosure
{
    public OptimizedInstaAdapter$AjcClosure121( Object[] state )
    {
        super( state );
    }

    public Object run( Object[] args )
    {
        Object state[] = this.state;
        OptimizedInstaAdapter.close_aroundBody120( (OptimizedInstaAdapter)state[0], (OptimizedInstaAdapter)state[1], (JoinPoint)state[2] );
        return null;
    }
}
