/*
 * Callbacks for a finished cache put and an evicted entry.
 */
package com.welmerix.rubix.cache;

public interface CacheListener {

	public void putCompleted(Object result);
	public void evicted(Object key, Object value);
}
