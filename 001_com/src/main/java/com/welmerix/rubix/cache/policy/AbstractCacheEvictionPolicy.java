/*
 * Supplies the metadata-free eviction checks by passing null metadata to the two-argument forms,
 * and returns null metadata by default.
 */
package com.welmerix.rubix.cache.policy;

public abstract class AbstractCacheEvictionPolicy  implements EvictionPolicy {

	@Override
	public boolean isMemoryEvictable(Object element) {
		return isMemoryEvictable(element, null);
	}

	@Override
	public boolean isFlashEvictiable(Object element) {
		return isFlashEvictiable(element, null);
	}

	@Override
	public boolean isEvictiable(Object element) {
		return isEvictiable(element, null);
	}

	@Override
	public Object intializeMetaData() {
		return null;
	}
}
