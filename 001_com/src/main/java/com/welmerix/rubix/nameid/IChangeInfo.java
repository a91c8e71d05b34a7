/*
 * Exposes the batch of change events that a listener receives together.
 */
package com.welmerix.rubix.nameid;

import java.util.List;

public interface IChangeInfo {

    public abstract List<IChangeEvent> getChangeEvents();

}
