package com.welmerix.rubix.core;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.util.BufferPool;

public class PCSAFunction extends AbstractBinaryFunction {

	private com.welmerix.common.BinaryFunction bf;
	BufferPool pool;

	public PCSAFunction() {
		this.bf = new com.welmerix.common.pcsa.PCSAFunction();
		// Both constructors build a separate pool with the same 4104 argument, so instances never
		// share pooled buffers.
		pool = new BufferPool(4104);
	}
	
	@Override
	public boolean isEmpty(ByteBuffer bitArray) {
		// Only an exact 0.0 counts as empty.
		return toDouble(bitArray) == 0.0;
	}

	public PCSAFunction(com.welmerix.common.BinaryFunction bf) {
		this.bf = bf;
		pool = new BufferPool(4104);
	}

	@Override
	public double toDouble(ByteBuffer bitArray) {
		return bf.toDouble(bitArray.getJavaByteBuffer());
	}

	@Override
	public ByteBuffer toByteBuffer(int measure) {
		// Turning an int into a buffer is not supported and always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public ByteBuffer compute(ByteBuffer bitArray1, ByteBuffer bitArray2) {
		ByteBuffer byteBuffer2 = null;
		ByteBuffer byteBuffer1 = null;
		try{
			// When bitArray1's capacity is not size(), its bytes are copied into a pooled buffer
			// first. Otherwise bitArray1 itself goes to merge. bitArray2 is always copied.
			if(bitArray1.capacity() != size()) {
				byteBuffer1 = new ByteBuffer(pool.allocate());
				byteBuffer1.position(0);
				bitArray1.position(0);
				byteBuffer1.put(bitArray1);
				byteBuffer1.clear();
			} else {
				byteBuffer1 = bitArray1;
			}
			byteBuffer2 = new ByteBuffer(pool.allocate());
			byteBuffer2.clear();
			byteBuffer2.position(0);
			bitArray2.position(0);
			byteBuffer2.put(bitArray2);
			byteBuffer2.clear();
			// Capping the copy's limit at bitArray2's limit keeps the pooled buffer's bytes past
			// that point out of the merge.
			byteBuffer2.getJavaByteBuffer().limit(bitArray2.getJavaByteBuffer().limit());
			java.nio.ByteBuffer result = bf.merge(byteBuffer1.getJavaByteBuffer(), byteBuffer2.getJavaByteBuffer());
			// The pooled buffers go back to the pool in the finally block. If merge returned one
			// of them, its bytes are first copied into bitArray1, and bitArray1 is overwritten in
			// place. When bitArray1's array is too small for them, they are copied into a new array.
			if ((byteBuffer1 != bitArray1 && byteBuffer1.getJavaByteBuffer() == result) || byteBuffer2.getJavaByteBuffer() == result) {
				if (bitArray1.array().length < result.capacity()) {
					return ByteBuffer.wrap(java.util.Arrays.copyOf(result.array(), result.capacity()));
				}
				System.arraycopy(result.array(), 0, bitArray1.array(), 0, result.capacity());
				return bitArray1;
			} else {
				// Here the result is neither pooled buffer, so its backing array can be wrapped
				// without a copy.
				return ByteBuffer.wrap(result.array());
			}
		} finally {
			// Return the temporary buffers to the pool
			if(byteBuffer2 != null) {
				pool.deallocate(byteBuffer2.getJavaByteBuffer());
			}
			// bitArray1 is never deallocated when it was passed straight to merge, because it did
			// not come from the pool.
			if(byteBuffer1 != null && byteBuffer1 != bitArray1) {
				pool.deallocate(byteBuffer1.getJavaByteBuffer());
			} 
		}
	}

	@Override
	public ByteBuffer init() {
		// Each call asks the wrapped function for a new java.nio buffer, so callers never share
		// the initial value.
		return new ByteBuffer(bf.newByteBuffer());
	}

	@Override
	public int getRequiredByteBufferWidth(ByteBuffer byteBuffer) {
		return bf.getByteArrayWidth(byteBuffer.getJavaByteBuffer());
	}

	@Override
	public ByteBuffer computeAll(Iterable<java.nio.ByteBuffer> buffers,
			ByteBuffer destination) {
		// The union is written into the destination, and that same object is returned, not a copy.
		bf.bulkUnion(buffers, destination.getJavaByteBuffer());
		return destination;
	}

	@Override
	public ByteBuffer computeAll(Iterable<java.nio.ByteBuffer> iterable) {
		// Allocates a fresh destination so no caller buffer is written to.
		ByteBuffer destination = new ByteBuffer(bf.newByteBuffer());
		return computeAll(iterable, destination);
	}

	@Override
	public void convert(ByteBuffer buf) {
		bf.convertToV2(buf.getJavaByteBuffer());
	}
}
