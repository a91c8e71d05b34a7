package com.welmerix.common;

import java.nio.ByteBuffer;

/**
 * A mergeable sketch kept in a byte buffer.
 */
public interface BinaryFunction {

	/**
	 * The value the sketch estimates.
	 */
	public double toDouble(ByteBuffer buffer);

	/**
	 * Merges second into first and returns the merged buffer.
	 */
	public ByteBuffer merge(ByteBuffer first, ByteBuffer second);

	/**
	 * A new, empty sketch.
	 */
	public ByteBuffer newByteBuffer();

	/**
	 * Number of bytes the sketch in buffer occupies.
	 */
	public int getByteArrayWidth(ByteBuffer buffer);

	/**
	 * Merges every buffer into destination.
	 */
	public void bulkUnion(Iterable<ByteBuffer> buffers, ByteBuffer destination);

	/**
	 * Rewrites, in place, a sketch of the first layout in the current one.
	 */
	public void convertToV2(ByteBuffer buffer);
}
