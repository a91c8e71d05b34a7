/*
 * Supplies BaseAdapter instances to an Apache Commons Pool: the adapter class named by the
 * DSAdaptor property is resolved once when the class loads, makeObject instantiates it,
 * validateObject asks it to ping, and destroyObject closes it through an AspectJ closure run by
 * the Logger aspect's countersOnly advice. Activation and passivation do nothing. The static block
 * calls ajc$preClinit first because destroyObject builds every close join point from
 * closeStaticPart.
 */
package com.welmerix.rubix.dao;

import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.configuration.RubixProperties;

import org.apache.commons.pool.PoolableObjectFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class PoolableDAOFactory implements PoolableObjectFactory {

    private static JoinPoint.StaticPart closeStaticPart;
    private final static Class<?> adaptor;

    static {
        // Creating join point reference
        ajc$preClinit();

        // The IllegalArgumentException leaves the static initializer, so the class fails to
        // initialize and no factory of this type can be used.
        try {
            adaptor = Class.forName(RubixProperties.DSAdaptor.getValue());
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Incorrect DAO Adaptor "
                    + RubixProperties.DSAdaptor.getValue(), ex);
        }
    }

    public void activateObject(Object object) throws Exception {
    }

    public void destroyObject(Object object) throws Exception {
        try {
            BaseAdapter adaptor = (BaseAdapter) object;

            JoinPoint closeJoinPoint = Factory.makeJP(
                    PoolableDAOFactory.closeStaticPart,
                    this, adaptor);
            Logger.aspectOf().countersOnly(
                    new PoolableDAOFactory$AjcClosure1(
                            new Object[] { this, adaptor, closeJoinPoint })
                            .linkClosureAndJoinPoint(4112));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public Object makeObject() throws Exception {
        // The configured class needs an accessible no-argument constructor; any failure to
        // construct it propagates to the pool.
        final Object object = PoolableDAOFactory.adaptor.newInstance();
        return object;
    }

    public void passivateObject(Object object) throws Exception {
    }

    public boolean validateObject(Object object) {
        return ((BaseAdapter) object).ping();
    }

    /**
     * Holds the actual close call that the closure's run invokes when the advice proceeds.
     */
    static final void close_aroundBody0(PoolableDAOFactory factory,
            BaseAdapter db, JoinPoint thisJoinPoint) {
        db.close();
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("PoolableDAOFactory.java",
                PoolableDAOFactory.class);
        PoolableDAOFactory.closeStaticPart = factory.makeSJP(
                "method-call",
                factory.makeMethodSig("1000401", "close",
                        "com.welmerix.rubix.dao.BaseAdapter", "", "", "", "void"),
                27);
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
