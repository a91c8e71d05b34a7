package com.welmerix.rubix.util;

import java.nio.ByteBuffer;

/**
 * All the object pool of the using the thread local take place here, hence
 * each object per thread so no resource contention will take place
 *
 */
public class ThreadLocalPool {

	private static ThreadLocal<ByteBuffer> BYTE_BUFFER = new ThreadLocal<ByteBuffer>();
	
	/**
	 * Returns null on a thread until setByteBuffer runs there.
	 */
	public static ByteBuffer getByteBuffer() {
		return BYTE_BUFFER.get();
	}
	
	public static void setByteBuffer(ByteBuffer byteBuffer) {
		BYTE_BUFFER.set(byteBuffer);
	}
	
	/**
	 * Clears only the calling thread's slot and does nothing else with the buffer.
	 */
	public static void recycle() {
		BYTE_BUFFER.set(null);
	}
}
