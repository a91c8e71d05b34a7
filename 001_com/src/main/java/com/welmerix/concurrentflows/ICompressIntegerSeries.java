package com.welmerix.concurrentflows;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A series of integer samples (concurrent flows over time) kept compressed: each sample is
 * stored as the index of one of a few level values. See {@link CompressedIntegerSeries} for the
 * layout.
 */
public interface ICompressIntegerSeries {

	/**
	 * Vertical aggregation: the element-wise sum of the series of several keys at the same time.
	 */
	public Buffer computeBuffer(Buffer[] buffers);

	/**
	 * Horizontal aggregation: the series of consecutive time bins joined in order and brought down
	 * to at most seriesLength samples, encoded with the given number of levels and float size.
	 */
	public Buffer aggregateHorizontly(Buffer[] buffers, int levels, int floatSize, int seriesLength);

	/**
	 * Decodes the series and computes its statistics.
	 */
	public IResult compute(ByteBuffer buffer);
}
