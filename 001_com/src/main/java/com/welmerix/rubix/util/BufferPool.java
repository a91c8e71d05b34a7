/*
 * Hands out heap byte buffers whose capacity can grow by doubling. allocate keeps one buffer per
 * thread in ThreadLocalPool and replaces it only when it is smaller than the current capacity.
 * raiseBufferCapacity doubles the capacity, then closes the StackObjectPool and creates a new one.
 * deallocate does nothing, so each buffer stays with its thread until it is replaced.
 */
package com.welmerix.rubix.util;

import java.nio.ByteBuffer;

import org.apache.commons.pool.impl.StackObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferPool {

	public static Logger logger = LoggerFactory.getLogger(BufferPool.class);

	private StackObjectPool pool = null;
	private int byteBufferCapacity;

	private static final float CONSTANT_BUFFER_CAPACITY_GROW_FACTOR = 2.0f;

	public BufferPool(int byteBufferCapacity) {
		this.byteBufferCapacity = byteBufferCapacity;
		pool = new StackObjectPool(new ByteBufferPoolObjectFactory(
				byteBufferCapacity), 20, 20);
	}

	public boolean raiseBufferCapacity() {
		// Returns false and leaves everything unchanged when doubling would go past the int range;
		// otherwise 1024, for example, becomes 2048.
		if (byteBufferCapacity > Integer.MAX_VALUE / CONSTANT_BUFFER_CAPACITY_GROW_FACTOR) {
			return false;
		}
		byteBufferCapacity *= CONSTANT_BUFFER_CAPACITY_GROW_FACTOR;

		// closing older pool and creating newer.
		try {
			// If close fails, the capacity has already been doubled but the old pool is kept, and
			// the error is rethrown unchecked.
			pool.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		pool = new StackObjectPool(new ByteBufferPoolObjectFactory(
				byteBufferCapacity), 20, 20);
		logger.info("Increased buffer pool capacity to {}", byteBufferCapacity);
		return true;
	}

	/**
	 * Each thread gets one buffer and reuses it. A buffer created before a capacity raise is
	 * replaced by one of the raised size.
	 */
	public ByteBuffer allocate() {
		try {
			ByteBuffer byteBuffer = ThreadLocalPool.getByteBuffer();
			// A thread holding a 1024-byte buffer gets a new 2048-byte one after a raise to 2048;
			// a buffer of enough size is reused as stored, without clear(), so its position and
			// contents carry over.
			if (byteBuffer == null || byteBuffer.capacity() < byteBufferCapacity) {
				byteBuffer = ByteBuffer.allocate(byteBufferCapacity);
				ThreadLocalPool.setByteBuffer(byteBuffer);
			}
			return byteBuffer;
		} catch (Exception e) {
			logger.info("ByteBuffer allocation failed for size {}", byteBufferCapacity);
			throw new RuntimeException(e);
		}
	}

	public void deallocate(ByteBuffer buf) {
	}

	public int currentPoolBufferCapacity() {
		return this.byteBufferCapacity;
	}

}
