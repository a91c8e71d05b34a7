package com.welmerix.rubix.cache;

/**
 * Events that can be generated.
 *
 */
public enum CacheEvent {
	/**
	 * Eviction is not an event here; CacheListener.evicted reports it.
	 */
	PUT, GET;
}
