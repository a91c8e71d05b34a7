package com.welmerix.rubix.cds;

/**
 * A buffer mapped onto the flash store, with the offset at which it was allocated there.
 */
public class FlashByteBuffer {

	private final long offset;
	private final ByteBuffer buffer;

	public FlashByteBuffer(long offset, ByteBuffer buffer) {
		this.offset = offset;
		this.buffer = buffer;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public long getOffset() {
		return offset;
	}
}
