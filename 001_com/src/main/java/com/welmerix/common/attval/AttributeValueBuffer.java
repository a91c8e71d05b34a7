package com.welmerix.common.attval;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Attribute-value buffer layout and its operator. A buffer is
 * <pre>
 *   int count | count x (int key, float value)
 * </pre>
 * with the pairs in ascending key order, read from position 0 whatever the buffer's position.
 * A buffer with fewer than four bytes (the empty buffer) holds no pairs.
 */
class AttributeValueBuffer implements IAttributeValueBufferOperator {

	static final int HEADER_SIZE = 4;
	static final int PAIR_SIZE = 8;

	@Override
	public ByteBuffer aggregateIntoMaxBuffer(List<ByteBuffer> buffers) {
		return aggregate(buffers, null);
	}

	@Override
	public ByteBuffer aggregateOnFilter(List<ByteBuffer> buffers, Collection<Integer> filterKeys) {
		return aggregate(buffers, filterKeys == null ? null : new HashSet<Integer>(filterKeys));
	}

	private ByteBuffer aggregate(List<ByteBuffer> buffers, Set<Integer> filterKeys) {
		TreeMap<Integer, Float> merged = new TreeMap<Integer, Float>();
		for (int b = 0; b < buffers.size(); b++) {
			ByteBuffer buffer = buffers.get(b);
			int count = count(buffer);
			for (int i = 0; i < count; i++) {
				int key = buffer.getInt(HEADER_SIZE + i * PAIR_SIZE);
				if (filterKeys != null && !filterKeys.contains(key)) {
					continue;
				}
				float value = buffer.getFloat(HEADER_SIZE + i * PAIR_SIZE + 4);
				Float old = merged.get(key);
				merged.put(key, old == null ? value : old + value);
			}
		}
		return write(merged);
	}

	@Override
	public void getAllPairs(ByteBuffer buffer, Map<Integer, Float> pairs) {
		int count = count(buffer);
		for (int i = 0; i < count; i++) {
			pairs.put(buffer.getInt(HEADER_SIZE + i * PAIR_SIZE), buffer.getFloat(HEADER_SIZE + i * PAIR_SIZE + 4));
		}
	}

	@Override
	public float lookup(ByteBuffer buffer, int key) {
		// binary search over the ascending keys
		int low = 0;
		int high = count(buffer) - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int midKey = buffer.getInt(HEADER_SIZE + mid * PAIR_SIZE);
			if (midKey < key) {
				low = mid + 1;
			} else if (midKey > key) {
				high = mid - 1;
			} else {
				return buffer.getFloat(HEADER_SIZE + mid * PAIR_SIZE + 4);
			}
		}
		return 0;
	}

	static int count(ByteBuffer buffer) {
		if (buffer == null || buffer.capacity() < HEADER_SIZE) {
			return 0;
		}
		return buffer.getInt(0);
	}

	/**
	 * Writes the pairs, which the TreeMap already orders by key.
	 */
	static ByteBuffer write(TreeMap<Integer, Float> pairs) {
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + pairs.size() * PAIR_SIZE);
		buffer.putInt(pairs.size());
		for (Map.Entry<Integer, Float> pair : pairs.entrySet()) {
			buffer.putInt(pair.getKey());
			buffer.putFloat(pair.getValue());
		}
		buffer.clear();
		return buffer;
	}
}
