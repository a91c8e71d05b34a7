/*
 * Holds one process-wide fixed-size executor, built once when the class is first initialised and
 * sized by the AggregateThreadPoolSize property. Every caller of getPool gets the same pool, and
 * the class offers no way to shut it down.
 */
package com.welmerix.rubix.threads;

import com.welmerix.rubix.configuration.RubixProperties;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QueryExecutorThreads {

      
    private static ExecutorService threadPool;
     
    static
    {
        threadPool = Executors.newFixedThreadPool(RubixProperties.AggregateThreadPoolSize.getIntValue(), 
        										  new NamedThreadPoolFactory("QueryExecutorThread"));
    }
    
    public static ExecutorService getPool() {
        return threadPool;
    }
    
}
