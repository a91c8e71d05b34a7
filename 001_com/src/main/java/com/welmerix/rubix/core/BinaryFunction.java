/*
 * Declares the operations an aggregation function performs on ByteBuffer values: testing
 * emptiness, converting to and from numbers, combining two buffers or a batch of them either
 * vertically or horizontally while dropping listed keys, and reading or removing keys and their
 * float values. Implementations choose which of these operations they support.
 */
package com.welmerix.rubix.core;

import com.welmerix.concurrentflows.IResult;
import com.welmerix.rubix.cds.ByteBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface BinaryFunction {

	public boolean isEmpty(ByteBuffer buffer);

	public double toDouble(ByteBuffer buffer);

	/**
	 * Converts the number to bitArray
	 */
	public ByteBuffer toByteBuffer(int number);

	/**
	 * The three deprecated combine methods take no keysToBeRemoved list; the vertical and
	 * horizontal forms below do.
	 */
	@Deprecated
	public ByteBuffer compute(ByteBuffer buffer1, ByteBuffer buffer2);

	@Deprecated
	public ByteBuffer computeAll(Iterable<java.nio.ByteBuffer> bitArrays,
			ByteBuffer initBuffer);

	@Deprecated
	public ByteBuffer computeAll(Iterable<java.nio.ByteBuffer> bitArrays);

	public ByteBuffer computeVertical(ByteBuffer buffer1, ByteBuffer buffer2,
			ArrayList<Integer> keysToBeRemoved);

	public ByteBuffer computeHorizontal(ByteBuffer buffer1, ByteBuffer buffer2,
			ArrayList<Integer> keysToBeRemoved);

	public ByteBuffer init();

	public int getRequiredByteBufferWidth(ByteBuffer bitArray);

	public int size();

	public ByteBuffer computeAllVertical(Iterable<java.nio.ByteBuffer> bitArrays,
			ArrayList<Integer> keysToBeRemoved);

	/**
	 * Horizontal batches also take indexesOfNullArrays and nullFillerValue, which the vertical
	 * forms do not; each batch method has both an Iterable and an ArrayList overload.
	 */
	public ByteBuffer computeAllHorizontal(Iterable<java.nio.ByteBuffer> bitArrays,
			byte[] indexesOfNullArrays, Long nullFillerValue,
			ArrayList<Integer> keysToBeRemoved);

	public ByteBuffer computeAllVertical(ArrayList<java.nio.ByteBuffer> bitArrays,
			ArrayList<Integer> keysToBeRemoved);

	public ByteBuffer computeAllHorizontal(ArrayList<java.nio.ByteBuffer> bitArrays,
			byte[] indexesOfNullArrays, Long nullFillerValue,
			ArrayList<Integer> keysToBeRemoved);

	public void convert(ByteBuffer bitArray);

	public List<Integer> getAllKeys(ByteBuffer buf);

	public Map<Integer, Float> getAllPairs(ByteBuffer buf);
	
	public void removeKeys(ByteBuffer buf, ArrayList<Integer> keysToBeRemoved);

	public float lookup(ByteBuffer bitArray, int key);

	public Vector<Float> getElements(ByteBuffer bitArray);

	public IResult processBuffer(ByteBuffer bitArray);

}
