/*
 * An optimization that, when called, asks the RebalanceTaskHandler instance for a minor rebalance
 * with the argument false and returns its result; init and shutdown do nothing.
 */
package com.welmerix.rubix.adaptive.impl;

import com.welmerix.rubix.adaptive.IOptimization;
import com.welmerix.rubix.rebalance.RebalanceTaskHandler;

public class MemoryMinorRebalanceOptimization implements IOptimization {

    public MemoryMinorRebalanceOptimization() {
        
    }
    
    @Override
    public void init() {
        
    }

    @Override
    public Object call() throws Exception {
        return RebalanceTaskHandler.getInstance().triggerMinorRebalance(false);
    }

    @Override
    public String getName() {
        // The name is the fully qualified class name, which is the same string used to register it
        // by class name over JMX.
        return getClass().getName();
    }

    @Override
    public void shutdown() {
        
    }

}
