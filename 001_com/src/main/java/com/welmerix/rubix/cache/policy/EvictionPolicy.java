package com.welmerix.rubix.cache.policy;

import com.welmerix.rubix.cache.DataStore;

public interface EvictionPolicy {

	/**
	 * @return whether this key is evictable from memory or not
	 */
	boolean isMemoryEvictable(Object element, Object metaData);
	
	/**
	 * @return whether this key is evictable from flash or not
	 */
	boolean isFlashEvictiable(Object element, Object metaData);
	
	/**
	 * @return whether this key is evictable from both memory and flash or not
	 */
	boolean isEvictiable(Object element, Object metaData);
	
	/**
	 * Initializes any meta data required by the get methods. It is invoked usually once before get invocations are issued
	 */
	Object intializeMetaData();
	
	/**
	 * Metadata-free forms; AbstractCacheEvictionPolicy forwards them with null metadata.
	 */
	boolean isMemoryEvictable(Object element);
	
	boolean isFlashEvictiable(Object element);
	
	boolean isEvictiable(Object element);
	
	String getName();
	
	/**
	 * Level that element aligns to in the retention settings used for dataStore.
	 */
	Long getLevel(Object element, DataStore dataStore);
}
