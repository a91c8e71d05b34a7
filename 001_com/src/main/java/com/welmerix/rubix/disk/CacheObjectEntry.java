/*
 * A read-only Map.Entry over one key of a MemoryCompactCacheObject. It keeps only the key and its
 * owner, and decodes the value from the owner's buffer on every getValue call, so equals and
 * hashCode decode it again each time.
 */
package com.welmerix.rubix.disk;

import java.util.Map;
import java.util.Objects;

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
		return Objects.equals(key, e.getKey()) && Objects.equals(getValue(), e.getValue());
	}

	public int hashCode() {
		return Objects.hashCode(key) ^ Objects.hashCode(getValue());
	}
}
