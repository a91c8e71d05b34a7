/*
 * Reload policy that answers yes to every reload check, never asks for change events, and does
 * nothing when a load completes.
 */
package com.welmerix.rubix.nameid;

public class ImmediateReloadPolicy implements IReloadPolicy {

    @Override
    public boolean shouldReload(Object type, boolean isDataPresent) {
        return true;
    }

    @Override
    public boolean shouldGenerateChangeEvents() {
        return false;
    }

    @Override
    public void handleDataLoadComplete() {
        
    }

}
