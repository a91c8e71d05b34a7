package com.welmerix.rubix.cds;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A serializable holder of a {@link java.nio.ByteBuffer}: the cache keeps its measure values
 * (double arrays and bit arrays) in these, on the heap, off the heap or on flash. The calls are
 * those of the java.nio buffer it holds. When serialized, the bytes up to the limit are written
 * and read back into a heap buffer with the same position.
 */
public class ByteBuffer implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient java.nio.ByteBuffer javaByteBuffer;

	public ByteBuffer() {
	}

	public ByteBuffer(java.nio.ByteBuffer javaByteBuffer) {
		this.javaByteBuffer = javaByteBuffer;
	}

	public static ByteBuffer wrap(byte[] bytes) {
		return new ByteBuffer(java.nio.ByteBuffer.wrap(bytes));
	}

	public static ByteBuffer allocate(int capacity) {
		return new ByteBuffer(java.nio.ByteBuffer.allocate(capacity));
	}

	public static ByteBuffer allocateDirect(int capacity) {
		return new ByteBuffer(java.nio.ByteBuffer.allocateDirect(capacity));
	}

	public static ByteBuffer[] toArray(List<ByteBuffer> buffers) {
		return buffers.toArray(new ByteBuffer[buffers.size()]);
	}

	public java.nio.ByteBuffer getJavaByteBuffer() {
		return javaByteBuffer;
	}

	public void setJavaByteBuffer(java.nio.ByteBuffer javaByteBuffer) {
		this.javaByteBuffer = javaByteBuffer;
	}

	/**
	 * Returns a buffer over the bytes [from, to) of this one. With copy the bytes are seen through
	 * a duplicate, so this buffer's position and limit are never touched and other threads may
	 * read it at the same time; without it they are cut from this buffer itself, whose position and
	 * limit are put back afterwards. Either way the result shares the bytes.
	 */
	public ByteBuffer slice(boolean copy, int from, int to) {
		java.nio.ByteBuffer source = copy ? javaByteBuffer.duplicate() : javaByteBuffer;
		int position = source.position();
		int limit = source.limit();
		source.clear();
		source.limit(to);
		source.position(from);
		java.nio.ByteBuffer slice = source.slice();
		if (!copy) {
			source.limit(limit);
			source.position(position);
		}
		return new ByteBuffer(slice);
	}

	public byte[] array() {
		return javaByteBuffer.array();
	}

	public int capacity() {
		return javaByteBuffer.capacity();
	}

	public ByteBuffer clear() {
		javaByteBuffer.clear();
		return this;
	}

	public ByteBuffer rewind() {
		javaByteBuffer.rewind();
		return this;
	}

	public ByteBuffer duplicate() {
		return new ByteBuffer(javaByteBuffer.duplicate());
	}

	public java.nio.ByteBuffer asReadOnlyBuffer() {
		return javaByteBuffer.asReadOnlyBuffer();
	}

	public int limit() {
		return javaByteBuffer.limit();
	}

	public ByteBuffer limit(int newLimit) {
		javaByteBuffer.limit(newLimit);
		return this;
	}

	/**
	 * @return the java.nio buffer held, so that its views (asDoubleBuffer ...) can follow
	 */
	public java.nio.ByteBuffer position(int newPosition) {
		return javaByteBuffer.position(newPosition);
	}

	public ByteBuffer get(byte[] dst, int offset, int length) {
		javaByteBuffer.get(dst, offset, length);
		return this;
	}

	public int getInt(int index) {
		return javaByteBuffer.getInt(index);
	}

	public double getDouble(int index) {
		return javaByteBuffer.getDouble(index);
	}

	public ByteBuffer put(byte[] src) {
		javaByteBuffer.put(src);
		return this;
	}

	public ByteBuffer put(ByteBuffer src) {
		javaByteBuffer.put(src.javaByteBuffer);
		return this;
	}

	public ByteBuffer putDouble(int index, double value) {
		javaByteBuffer.putDouble(index, value);
		return this;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (javaByteBuffer == null) {
			out.writeInt(-1);
			return;
		}
		java.nio.ByteBuffer content = javaByteBuffer.duplicate();
		int limit = content.limit();
		byte[] bytes = new byte[limit];
		content.clear();
		content.get(bytes, 0, limit);
		out.writeInt(limit);
		out.writeInt(javaByteBuffer.position());
		out.write(bytes);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int limit = in.readInt();
		if (limit < 0) {
			return;
		}
		int position = in.readInt();
		byte[] bytes = new byte[limit];
		in.readFully(bytes);
		javaByteBuffer = java.nio.ByteBuffer.wrap(bytes);
		javaByteBuffer.position(position);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ByteBuffer)) {
			return false;
		}
		java.nio.ByteBuffer other = ((ByteBuffer) obj).javaByteBuffer;
		return javaByteBuffer == null ? other == null : javaByteBuffer.equals(other);
	}

	@Override
	public int hashCode() {
		return javaByteBuffer == null ? 0 : javaByteBuffer.hashCode();
	}
}
