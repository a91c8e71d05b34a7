/*
 * Checks this package's own ByteBuffer: that a slice reads the right bytes without limiting the
 * source, and that Java serialization gives back an equal buffer with the same bytes.
 */
package com.welmerix.rubix.cds;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ByteBufferTest {

	@Test
	public void sliceLeavesTheSourceReadableBeyondTheSlice() {
		ByteBuffer buffer = ByteBuffer.allocate(24);
		for (int i = 0; i < 3; i++) {
			// Absolute writes at offsets 0, 8 and 16 store 0.5, 1.5 and 2.5, one 8-byte double
			// each.
			buffer.putDouble(i * 8, i + 0.5);
		}
		// The slice covers bytes 8 to 16 of the source, so its limit is 8 and its offset 0 reads
		// the source's second double, 1.5.
		ByteBuffer slice = buffer.slice(false, 8, 16);
		assertEquals(8, slice.limit());
		assertEquals(1.5, slice.getDouble(0), 0);
		// the source keeps its limit, so a later absolute read past the slice still works
		assertEquals(2.5, buffer.getDouble(16), 0);
	}

	@Test
	public void serializationKeepsTheBytes() throws Exception {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[] { 1, 2, 3 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(buffer);
		out.close();
		ByteBuffer read = (ByteBuffer) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The copy read back must equal the original and still hold the byte 3 at index 2.
		assertEquals(buffer, read);
		assertEquals(3, read.array()[2]);
	}
}
