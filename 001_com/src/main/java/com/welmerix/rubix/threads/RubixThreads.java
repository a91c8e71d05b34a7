/*
 * Holds one process-wide fixed-size executor, built once at class initialisation and sized by the
 * ThreadPoolSize property. TransformationEngine submits its Transformer tasks here, so every
 * caller shares these threads.
 */
package com.welmerix.rubix.threads;

import com.welmerix.rubix.configuration.RubixProperties;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RubixThreads {

    
    private static ExecutorService threadPool;
 
    
    static
    {
        threadPool = Executors.newFixedThreadPool(RubixProperties.ThreadPoolSize.getIntValue(), 
        										  new NamedThreadPoolFactory("RubixThreads"));

    }
    
    public static ExecutorService getPool() {
        return threadPool;
    }
    
}
