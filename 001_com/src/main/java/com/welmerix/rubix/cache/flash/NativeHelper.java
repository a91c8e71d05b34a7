/*
 * JNI implementation backed by the NativeAllocator library; init loads it and must run before any
 * native method.
 */
package com.welmerix.rubix.cache.flash;

import java.nio.ByteBuffer;

public class NativeHelper implements INativeHelper {

	
	public void init() {
		
		System.loadLibrary("NativeAllocator");
	}

	public native ByteBuffer allocateByteBuffer(long offset, int length);

	public native long getFlashSize();

	public native int getPageSize();

	public native boolean mmapFlash(String instanceId);

	public native void unmapFlash();

}
