package com.welmerix.rubix.disk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sequential reader and writer of ints, int arrays, doubles and byte arrays over one byte array,
 * in the machine's byte order. Each put or get moves the position past what it wrote or read;
 * arrays with a size are preceded by their length as an int.
 */
public class UnsafeMemory {

	/**
	 * Offset of the first element in a byte[] object; callers add it to their buffer sizes.
	 */
	public static final long byteArrayOffset = sun.misc.Unsafe.ARRAY_BYTE_BASE_OFFSET;

	private final byte[] buffer;
	private final ByteBuffer view;

	public UnsafeMemory(byte[] buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer cannot be null");
		}
		this.buffer = buffer;
		this.view = ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder());
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void putInt(int value) {
		view.putInt(value);
	}

	public int getInt() {
		return view.getInt();
	}

	public void putIntArray(int[] values) {
		putInt(values.length);
		view.asIntBuffer().put(values);
		view.position(view.position() + (values.length << 2));
	}

	public int[] getIntArray() {
		int[] values = new int[getInt()];
		view.asIntBuffer().get(values);
		view.position(view.position() + (values.length << 2));
		return values;
	}

	public void putDoubleArrayWithoutSize(double[] values) {
		view.asDoubleBuffer().put(values);
		view.position(view.position() + (values.length << 3));
	}

	public double[] getDoubleArrayWithoutSize(int size) {
		double[] values = new double[size];
		view.asDoubleBuffer().get(values);
		view.position(view.position() + (size << 3));
		return values;
	}

	public void putByteArray(byte[] values) {
		putInt(values.length);
		view.put(values);
	}

	public byte[] getByteArray() {
		byte[] values = new byte[getInt()];
		view.get(values);
		return values;
	}
}
