package com.welmerix.common.attval;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Operations on dense vectors laid out as {@code int length | length x float}.
 */
public interface IDenseVectorOperator {

	/**
	 * Aggregates the vectors of consecutive time bins of one key: element-wise sum.
	 */
	public ByteBuffer horizontalAggregate(List<ByteBuffer> buffers);

	/**
	 * Aggregates the vectors of several keys at one time: element-wise sum.
	 */
	public ByteBuffer verticalAggregate(List<ByteBuffer> buffers);

	/**
	 * Number of bytes the vector in buffer occupies.
	 */
	public int getSize(ByteBuffer buffer);
}
