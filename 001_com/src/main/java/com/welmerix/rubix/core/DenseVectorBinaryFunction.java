/*
 * Binary function over dense-vector buffers that delegates all of its work to an
 * IDenseVectorOperator obtained from DenseVectorFactory. Horizontal and vertical compute both put
 * the Java byte buffers of the two inputs into a two-element list. They pass that list to the
 * operator's matching aggregate call and wrap the returned buffer in a new cds ByteBuffer.
 */
package com.welmerix.rubix.core;

import com.google.inject.internal.Lists;
import com.welmerix.common.attval.DenseVectorFactory;
import com.welmerix.common.attval.IDenseVectorOperator;
import com.welmerix.rubix.cds.ByteBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DenseVectorBinaryFunction extends AbstractBinaryFunction {
	
	/**
	 * Set by the constructor; every compute and size call goes through it.
	 */
	IDenseVectorOperator operator = null; 
	
	public DenseVectorBinaryFunction() {
		super();
		operator = DenseVectorFactory.getDenseVectorOperator();
	}

	@Override
	public ByteBuffer computeHorizontal(ByteBuffer bitArray1, 
											ByteBuffer bitArray2,
											ArrayList<Integer> filterKeys) {
		
		List<java.nio.ByteBuffer> byteBufferList = Lists.newArrayList();
		byteBufferList.add(bitArray1.getJavaByteBuffer());
		byteBufferList.add(bitArray2.getJavaByteBuffer());
		ByteBuffer ret = new ByteBuffer(operator.horizontalAggregate(byteBufferList));
		return ret;
	}

	
	
	@Override
	public ByteBuffer computeVertical(ByteBuffer bitArray1, ByteBuffer bitArray2, ArrayList<Integer> filterKeys) {
		List<java.nio.ByteBuffer> byteBufferList = Lists.newArrayList();
		byteBufferList.add(bitArray1.getJavaByteBuffer());
		byteBufferList.add(bitArray2.getJavaByteBuffer());
		ByteBuffer ret = new ByteBuffer(operator.verticalAggregate(byteBufferList));
		return ret;
	}

	@Override
	public int getRequiredByteBufferWidth(ByteBuffer byteBuffer) {
		// The width is the operator's size of the underlying Java buffer, not anything read from
		// the wrapper itself.
		return operator.getSize(byteBuffer.getJavaByteBuffer());
	}

	@Override
	public Vector<Float> getElements(ByteBuffer given) {
		return null;
	}
}
