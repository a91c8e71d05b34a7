package com.welmerix.rubix.cache.flash;

import java.nio.ByteBuffer;

/**
 * Stand-in for the NativeAllocator JNI library behind NativeHelper (native code that cannot be
 * had), used as the INativeHelper of FlashAllocationManager. There is no flash device on this
 * machine: mmapFlash answers false, so the allocator turns flash off and the caches run on heap
 * and direct memory.
 */
public class NativeAllocatorHelper implements INativeHelper {

	private boolean mapped;

	public void init() {
		mapped = false;
	}

	public ByteBuffer allocateByteBuffer(long offset, int length) {
		if (!mapped) {
			throw new IllegalStateException("no flash is mapped");
		}
		return ByteBuffer.allocateDirect(length);
	}

	public long getFlashSize() {
		return 0L;
	}

	/** The memory page size of x86-64 and arm64 Linux. */
	public int getPageSize() {
		return 4096;
	}

	public boolean mmapFlash(String instanceId) {
		// no flash device to map
		mapped = false;
		return mapped;
	}

	public void unmapFlash() {
		mapped = false;
	}
}
