/*
 * AspectJ around closure used by destroyObject: run casts the stored factory, BaseAdapter and join
 * point and hands them to close_aroundBody0, which closes the adapter.
 */
package com.welmerix.rubix.dao;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PoolableDAOFactory$AjcClosure1 extends AroundClosure {
    public PoolableDAOFactory$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        PoolableDAOFactory.close_aroundBody0((PoolableDAOFactory) state[0], (BaseAdapter) state[1], (JoinPoint) state[2]);
        return null;
    }
}
