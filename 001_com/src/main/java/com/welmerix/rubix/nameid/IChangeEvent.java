/*
 * Read-only view of one change: its id, its kind, and its old and new values.
 */
package com.welmerix.rubix.nameid;

public interface IChangeEvent {

    public abstract Integer getId();

    public abstract EventType getEventType();

    public abstract String getOldValue();

    public abstract String getNewValue();

}
