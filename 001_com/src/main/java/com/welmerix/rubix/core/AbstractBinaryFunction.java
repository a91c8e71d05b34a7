/*
 * Gives BinaryFunction implementations a default base in which most operations throw
 * UnsupportedOperationException or return neutral values (false, 0 or null). Subclasses override
 * only what they support. The filtered horizontal and vertical calls fall back to the unfiltered
 * compute or computeAll when the filter list is null or empty, and throw otherwise. The deprecated
 * single-argument computeAll folds buffers through compute, starting from init(). Its result
 * therefore depends on how a subclass defines both of those methods. The ArrayList overloads reach
 * the Iterable versions by an explicit upcast.
 */
package com.welmerix.rubix.core;

import com.welmerix.concurrentflows.IResult;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class AbstractBinaryFunction implements BinaryFunction {

	@Override
	public boolean isEmpty(ByteBuffer bitArray) {
		return false;
	}

	@Override
	public int getRequiredByteBufferWidth(ByteBuffer byteBuffer) {
		// The width is the buffer's full capacity, not the number of bytes actually in use.
		return byteBuffer.capacity();
	}

	@Override
	public int size() {
		return 4104;	
	}

	@Override
	public Map<Integer, Float> getAllPairs(ByteBuffer measureValue) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public List<Integer> getAllKeys(ByteBuffer measureValue) {
		throw new UnsupportedOperationException("Method not supported...");
	}
	
	/**
	 * No-op by default, so buffers pass through unchanged unless a subclass converts them.
	 */
	@Override
	public void convert(ByteBuffer buf) {
	}
	
	/**
	 * Copies the elements into a new list in iteration order and walks the iterator only once, so
	 * one-shot iterables work.
	 */
	protected ArrayList<java.nio.ByteBuffer> getBufferList(Iterable<java.nio.ByteBuffer> buffers){
		ArrayList<java.nio.ByteBuffer> byteBuffers = new ArrayList<java.nio.ByteBuffer>();
		for(Iterator<java.nio.ByteBuffer> bufferItr = buffers.iterator(); bufferItr.hasNext(); ) {
			byteBuffers.add(bufferItr.next());
		}
		return byteBuffers;
	}
	@Deprecated
	@Override
	public ByteBuffer computeAll(Iterable<java.nio.ByteBuffer> buffers, ByteBuffer destination) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Deprecated
	@Override
	public ByteBuffer computeAll(Iterable<java.nio.ByteBuffer> iterable) {
		// Folds left to right: for buffers [a, b, c] the result is compute(compute(compute(init(),
		// a), b), c), and each JDK buffer is wrapped in a new rubix ByteBuffer first.
		ArrayList<java.nio.ByteBuffer> bufferList = getBufferList(iterable);
		ByteBuffer resultBuffer = init();
		for(java.nio.ByteBuffer buffer : bufferList) {
			resultBuffer = compute(resultBuffer, new ByteBuffer(buffer));
		}
		// For an empty iterable, the value of init() is returned unchanged.
		return resultBuffer;
	}

	@Override
	public ByteBuffer computeHorizontal(ByteBuffer bitArray1, ByteBuffer bitArray2, ArrayList<Integer> filterKeys) {
		// Only unfiltered requests are handled by default; any non-empty filter list leads to the
		// exception below.
		if(Utility.isNullOrEmpty(filterKeys))
			return compute(bitArray1, bitArray2);
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public ByteBuffer computeVertical(ByteBuffer bitArray1, ByteBuffer bitArray2, ArrayList<Integer> filterKeys) {
		if(Utility.isNullOrEmpty(filterKeys))
			return compute(bitArray1, bitArray2);
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public void removeKeys(ByteBuffer measureValue,	ArrayList<Integer> keys) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public float lookup(ByteBuffer buffer, int key) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public ByteBuffer computeAllHorizontal(Iterable<java.nio.ByteBuffer> iterable, byte[] emptyBuffersPosition, Long granularity, ArrayList<Integer> filterKeys) {
		if(Utility.isNullOrEmpty(filterKeys)) {
			// emptyBuffersPosition and granularity are ignored on this default path.
			return computeAll(iterable);
		}
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public ByteBuffer computeAllVertical(Iterable<java.nio.ByteBuffer> iterable, ArrayList<Integer> filterKeys) {
		if(Utility.isNullOrEmpty(filterKeys)) {
			return computeAll(iterable);
		}
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public ByteBuffer computeAllHorizontal(ArrayList<java.nio.ByteBuffer> iterable, byte[] emptyBuffersPosition, Long granularity, ArrayList<Integer> filterKeys) {
		// The cast forces the Iterable overload; without it, this call would resolve to this same
		// method and recurse forever.
		return computeAllHorizontal((Iterable<java.nio.ByteBuffer>)iterable, emptyBuffersPosition, granularity, filterKeys);
	}

	@Override
	public ByteBuffer computeAllVertical(ArrayList<java.nio.ByteBuffer> iterable, ArrayList<Integer> filterKeys) {
		return computeAllVertical((Iterable<java.nio.ByteBuffer>)iterable, filterKeys);
	}

	@Override
	public IResult processBuffer(ByteBuffer buffer) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public double toDouble(ByteBuffer bitArray) {
		return 0;
	}

	@Override
	public ByteBuffer toByteBuffer(int measure) {
		return null;
	}

	@Deprecated
	@Override
	public ByteBuffer compute(ByteBuffer bitArray1, ByteBuffer bitArray2) {
		// Returns null unless overridden, and computeAll and the unfiltered fallbacks above pass
		// that value straight through to their callers.
		return null;
	}

	@Override
	public ByteBuffer init() {
		return null;
	}

	@Override
	public Vector<Float> getElements(ByteBuffer given) {
		return null;
	}
}
