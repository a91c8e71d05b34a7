package com.welmerix.rubix.disk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * A reusable byte array output stream: serialize writes one object into it, replacing what it
 * held, and toByteArray hands out the internal array without copying; only its first size()
 * bytes are the data.
 */
public class MemoryEfficientByteArrayOutputStream extends ByteArrayOutputStream {

	public MemoryEfficientByteArrayOutputStream(int size) {
		super(size);
	}

	/**
	 * Java-serializes value into this stream, dropping what it held before.
	 */
	public MemoryEfficientByteArrayOutputStream serialize(Object value) throws IOException {
		reset();
		ObjectOutputStream out = new ObjectOutputStream(this);
		out.writeObject(value);
		out.flush();
		return this;
	}

	@Override
	public synchronized byte[] toByteArray() {
		return buf;
	}
}
