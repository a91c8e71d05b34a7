/*
 * Merges attribute-value buffers by handing all the work to one operator object built by the
 * factory. Pairwise calls (compute, computeHorizontal, computeVertical) and bulk calls
 * (computeAllHorizontal, computeAllVertical) all end in the private computeAll that takes an
 * ArrayList of JDK buffers. That method picks a max-buffer merge or a filtered merge based on the
 * filter keys. Horizontal and vertical variants behave the same here. getAllPairs and lookup read
 * key/float values back out through the same operator, while the scalar conversions throw
 * UnsupportedOperationException.
 */
package com.welmerix.rubix.core;

import com.google.common.collect.Lists;
import com.welmerix.common.attval.AttributeValueBufferOperatorFactory;
import com.welmerix.common.attval.IAttributeValueBufferOperator;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AVSFunction extends AbstractBinaryFunction {

	/**
	 * Static, so every instance shares the one operator created when the class is initialised.
	 */
	static IAttributeValueBufferOperator avsBufferObj = AttributeValueBufferOperatorFactory.create();

	@Override
	public double toDouble(ByteBuffer bitArray) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public ByteBuffer toByteBuffer(int measure) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public ByteBuffer compute(ByteBuffer bitArray1, ByteBuffer bitArray2) {
		// A null filter list counts as "no filter" in computeAll, so the unfiltered two-buffer
		// merge always takes the max-buffer path.
		return compute(bitArray1, bitArray2, (ArrayList<Integer>) null);
	}

	@Override
	public ByteBuffer init() {
		// The inherited single-argument computeAll starts its left-to-right fold from this shared
		// empty buffer, then merges each buffer in turn through compute.
		return Utility.EMPTY_BUFFER;
	}
	
	
	public ByteBuffer compute(ByteBuffer bitArray1, ByteBuffer bitArray2, ArrayList<Integer> filterKeys) 
	{
		// Both wrappers are unwrapped to their JDK buffers and passed as a two-element list, so a
		// pairwise merge uses the same operator call as a bulk merge.
		return computeAll(Lists.newArrayList(bitArray1.getJavaByteBuffer(),bitArray2.getJavaByteBuffer()), filterKeys);
	}


	// Without filter keys the buffers are merged into a max buffer, otherwise only the filtered keys are aggregated
	private ByteBuffer computeAll(ArrayList<java.nio.ByteBuffer> iterable, ArrayList<Integer> filterKeys) {
		
		// A new wrapper is made on each call and holds whichever buffer the operator returns.
		ByteBuffer destination = new ByteBuffer();
		if (Utility.isNullOrEmpty(filterKeys)) {
			destination.setJavaByteBuffer(avsBufferObj.aggregateIntoMaxBuffer(iterable));
		} else {
			destination.setJavaByteBuffer(avsBufferObj.aggregateOnFilter(iterable, filterKeys));
		}
		return destination;
	}

	/**
	 * The Iterable is walked once and copied into a list, so the operator always receives an
	 * ArrayList.
	 */
	private ByteBuffer computeAll(Iterable<java.nio.ByteBuffer> iterable, ArrayList<Integer> filterKeys) {
		return computeAll(getBufferList(iterable), filterKeys);	
	}

	@Override
	public ByteBuffer computeHorizontal(ByteBuffer bitArray1, ByteBuffer bitArray2, ArrayList<Integer> filterKeys) {
		return compute(bitArray1, bitArray2, filterKeys);
	}

	@Override
	public ByteBuffer computeVertical(ByteBuffer bitArray1, ByteBuffer bitArray2, ArrayList<Integer> filterKeys) {
		return compute(bitArray1, bitArray2, filterKeys);
	}

	@Override
	public ByteBuffer computeAllHorizontal(Iterable<java.nio.ByteBuffer> iterable, byte[] emptyBuffersPosition, Long granularity, ArrayList<Integer> filterKeys) {
		// emptyBuffersPosition and granularity play no part in the result.
		return computeAll(iterable, filterKeys);
	}

	@Override
	public ByteBuffer computeAllVertical(Iterable<java.nio.ByteBuffer> iterable, ArrayList<Integer> filterKeys) {
		return computeAll(iterable, filterKeys);
	}

	@Override
	public ByteBuffer computeAllHorizontal(ArrayList<java.nio.ByteBuffer> iterable, byte[] emptyBuffersPosition, Long granularity, ArrayList<Integer> filterKeys) {
		return computeAll(iterable, filterKeys);
	}

	@Override
	public ByteBuffer computeAllVertical(ArrayList<java.nio.ByteBuffer> iterable, ArrayList<Integer> filterKeys) {
		return computeAll(iterable, filterKeys);
	}
	
	@Override
	public Map<Integer, Float> getAllPairs(ByteBuffer measureValue){
		// A new map is created on each call and the operator fills it, so the caller owns the
		// returned map.
		Map<Integer, Float> avsPairs = new HashMap<Integer, Float>();
		avsBufferObj.getAllPairs(measureValue.getJavaByteBuffer(), avsPairs);
		return avsPairs;
	}
	
	@Override
	public float lookup(ByteBuffer buffer, int key){
		return avsBufferObj.lookup(buffer.getJavaByteBuffer(), key);
	}
}
