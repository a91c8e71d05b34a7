/*
 * Reloads once at least loadInterval seconds have passed since the last completed load, and asks
 * for change events.
 */
package com.welmerix.rubix.nameid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Policy to define reloading logic of dynamic dimension store at given time interval.
 *
 */
public class TimedReloadPolicy implements IReloadPolicy {

    private static Logger logger = LoggerFactory.getLogger(TimedReloadPolicy.class);
    
    /**
     * Epoch seconds of the last completed load, where zero means none yet. It is set only by
     * handleDataLoadComplete, so checks made without a completed load keep returning true.
     */
    private long lastLoadTime = 0l;
    /**
     * Compared against whole seconds, so it is measured in seconds.
     */
    private long loadInterval;

    public TimedReloadPolicy(long loadInterval) {
        super();
        this.loadInterval = loadInterval;
    }

    @Override
    public boolean shouldReload(Object type, boolean isDataPresent) {   
        
        long currentTime = System.currentTimeMillis() / 1000;
        logger.info("last load time: {}, current time: {}", lastLoadTime, currentTime); 
        
        // Always reload if nothing has been loaded yet
        if (lastLoadTime == 0l) {
            return true;
        } else {
            // Example: a last load at 1000 with an interval of 300 gives false at 1299 and true at
            // 1300.
            if ((currentTime - lastLoadTime) < loadInterval) {
                return false;
            } else {
                return true;
            }
        }    
    }

    @Override
    public boolean shouldGenerateChangeEvents() {
        return true;
    }

    @Override
    public void handleDataLoadComplete() {
        lastLoadTime = System.currentTimeMillis() / 1000;
    }

}
