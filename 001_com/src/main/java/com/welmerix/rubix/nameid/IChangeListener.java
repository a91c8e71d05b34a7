/*
 * Callback that receives a batch of change events; implementations react to them.
 */
package com.welmerix.rubix.nameid;

public interface IChangeListener {

    public abstract void handleChange(IChangeInfo changeEvent);

}
