/*
 * Combines Bloom filter buffers by passing the underlying java.nio buffers to
 * Utility.BLOOM_FILTER_OP.aggregate and wrapping the result in a new ByteBuffer. Pairwise, bulk,
 * vertical and horizontal combinations all reach that same aggregation. Numeric conversion throws
 * UnsupportedOperationException, and init returns Utility.EMPTY_BUFFER.
 */
package com.welmerix.rubix.core;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;

public class BloomFunction extends AbstractBinaryFunction {

	@Override
	public double toDouble(ByteBuffer buffer) {
		throw new UnsupportedOperationException("Method not supported...");
	}
	
	@Override
	public ByteBuffer toByteBuffer(int number) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	private ByteBuffer computeAll(ArrayList<java.nio.ByteBuffer> isr) {
		ByteBuffer ret = new ByteBuffer();
		java.nio.ByteBuffer data = Utility.BLOOM_FILTER_OP.aggregate(isr);
		ret.setJavaByteBuffer(data);
		return ret;
	}
	
	@Override
	@Deprecated
	public ByteBuffer compute(ByteBuffer buffer1, ByteBuffer buffer2) {
		ArrayList<java.nio.ByteBuffer> isr = Lists.newArrayList(buffer1.getJavaByteBuffer(), buffer2.getJavaByteBuffer());
		return computeAll(isr);
	}

	@Override
	@Deprecated
	public ByteBuffer computeAll(
			Iterable<java.nio.ByteBuffer> data) {
		return computeAll(getBufferList(data));
	}
	
	private ByteBuffer computeAll(
			ArrayList<java.nio.ByteBuffer> bitArrays, ArrayList<Integer> keysToBeRemoved) {
		
		// A null or empty key list aggregates normally; any listed key makes the call throw
		// UnsupportedOperationException.
		if(Utility.isNullOrEmpty(keysToBeRemoved)) {
			// This call resolves to the private ArrayList overload, which is more specific than
			// the Iterable one.
			return computeAll(bitArrays);
		}
		
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public ByteBuffer computeAllHorizontal(
			ArrayList<java.nio.ByteBuffer> bitArrays, byte[] indexesOfNullArrays, Long nullFillerValue, ArrayList<Integer> keysToBeRemoved) {
		// Horizontal and vertical batches combine the same way here, through the key-checking
		// computeAll.
		return computeAll(bitArrays, keysToBeRemoved);
	}

	@Override
	public ByteBuffer computeAllVertical(
			ArrayList<java.nio.ByteBuffer> bitArrays, ArrayList<Integer> keysToBeRemoved) {
		return computeAll(bitArrays, keysToBeRemoved);
	}
	
	@Override
	public ByteBuffer init() {
		return Utility.EMPTY_BUFFER;
	}

}
