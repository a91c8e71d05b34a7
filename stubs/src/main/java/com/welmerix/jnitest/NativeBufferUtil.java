package com.welmerix.jnitest;

import java.nio.ByteBuffer;

/**
 * Stand-in for the JNI helper library com.welmerix.jnitest.NativeBufferUtil (native code that
 * cannot be had): it hands out buffers outside the Java heap, here as direct ByteBuffers.
 */
public class NativeBufferUtil {

	public static ByteBuffer getNativeByteBuffer(int size) {
		return ByteBuffer.allocateDirect(size);
	}
}
