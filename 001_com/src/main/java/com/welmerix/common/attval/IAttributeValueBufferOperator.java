package com.welmerix.common.attval;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Operations on attribute-value buffers: sets of (int key, float value) pairs, as laid out by
 * {@link AttributeValueBuffer}.
 */
public interface IAttributeValueBufferOperator {

	/**
	 * Merges all buffers into one buffer holding the union of their keys; the values of a key
	 * present in several buffers are summed.
	 */
	public ByteBuffer aggregateIntoMaxBuffer(List<ByteBuffer> buffers);

	/**
	 * Same merge as aggregateIntoMaxBuffer, keeping only the keys in filterKeys.
	 */
	public ByteBuffer aggregateOnFilter(List<ByteBuffer> buffers, Collection<Integer> filterKeys);

	/**
	 * Puts every (key, value) pair of the buffer into pairs.
	 */
	public void getAllPairs(ByteBuffer buffer, Map<Integer, Float> pairs);

	/**
	 * The value stored for key, or 0 when the key is absent.
	 */
	public float lookup(ByteBuffer buffer, int key);
}
