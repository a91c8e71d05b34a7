package com.welmerix.rubix.cds;

/**
 * A buffer mapped onto the flash store, with the offset at which it was allocated there (-1 for a
 * buffer that is not to be freed).
 */
public class FlashByteBuffer {

	private long offset;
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

	public void setOffset(long offset) {
		this.offset = offset;
	}
}
