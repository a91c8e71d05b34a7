package com.welmerix.rubix.nameid;

/**
 * Policy defining reloading policies of dynamic dimension store.
 */
public interface IReloadPolicy {

    /**
     * Whether or not to reload dynamic dimension store
     * 
     * @param type type of dynamic dimension store
     * @param isDataPresent whether data is present in store or not
     */
    public abstract boolean shouldReload(Object type, boolean isDataPresent);

    /**
     * Whether or not change events should be generated 
     */
    public abstract boolean shouldGenerateChangeEvents();

    /**
     * Hook that is called after data is loaded in store.
     */
    public abstract void handleDataLoadComplete();

}
