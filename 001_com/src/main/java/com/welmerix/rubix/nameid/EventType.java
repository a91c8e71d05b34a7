/*
 * The kinds of change an event can report; listeners filter events on them.
 */
package com.welmerix.rubix.nameid;

public enum EventType {
    ADD, REMOVE, UPDATE
}
