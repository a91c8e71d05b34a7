package com.welmerix.rubix.disk;

import java.util.Map;

/**
 * Reads its value from the owner's buffer on every getValue, so it follows the owner's current
 * data. setValue throws.
 */
class CacheObjectEntry<N, M> implements Map.Entry<Integer, N> {
	final MemoryCompactCacheObject<N, M> owner;
	Integer key;

	public CacheObjectEntry(MemoryCompactCacheObject<N, M> owner, Integer key) {
		this.owner = owner;
		this.key = key;
	}

	public Integer getKey() {
		return key;
	}

	@SuppressWarnings("unchecked")
	public N getValue() {
		return (N) owner.data.get(key, owner.isDouble, owner.measureCount);
	}

	public N setValue(N value) {
		throw new UnsupportedOperationException("Method not supported");
	}

	public boolean equals(Object o) {
		if (!(o instanceof Map.Entry)) {
			return false;
		}
		Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
		Object v = getValue();
		return (key == null ? e.getKey() == null : key.equals(e.getKey()))
				&& (v == null ? e.getValue() == null : v.equals(e.getValue()));
	}

	public int hashCode() {
		Object v = getValue();
		return (key == null ? 0 : key.hashCode()) ^ (v == null ? 0 : v.hashCode());
	}
}
