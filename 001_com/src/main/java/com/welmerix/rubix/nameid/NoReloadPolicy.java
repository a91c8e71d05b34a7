/*
 * Reloads on the first check, and after that only when the store reports no data; change events
 * are never requested.
 */
package com.welmerix.rubix.nameid;

public class NoReloadPolicy implements IReloadPolicy {

    /**
     * Cleared by the first shouldReload call. Trace: data present gives true, then present gives
     * false, absent gives true, present gives false.
     */
    private boolean isFirstTime = true;
    
    @Override
    public boolean shouldReload(Object type, boolean isDataPresent) {
        if (!isDataPresent) {
            isFirstTime = false;
            return true;
        }
        if (isFirstTime) {
            isFirstTime = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean shouldGenerateChangeEvents() {
        return false;
    }

    @Override
    public void handleDataLoadComplete() {
        
    }

}
