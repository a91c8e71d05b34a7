/*
 * Declares one clean() hook that an implementing object uses to release what it holds.
 */
package com.welmerix.rubix.store;

public interface Cleaner {
    void clean();
}
