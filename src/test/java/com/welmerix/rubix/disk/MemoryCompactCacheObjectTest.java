/*
 * Builds a segment of 200 tuples, serializes it through MemoryEfficientByteArrayOutputStream,
 * reads it back with a plain ObjectInputStream, and checks its size, two looked-up values and a
 * missing key.
 */
package com.welmerix.rubix.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.cds.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A cache segment as the disk store writes and reads it: tuple ids indexed in the store's hash map
 * and the record serialized through UnsafeMemory.
 */
public class MemoryCompactCacheObjectTest {

	@Test
	public void segmentSurvivesWriteAndReadBack() throws Exception {
		Map<Integer, double[]> tuples = new HashMap<Integer, double[]>();
		for (int tupleId = 0; tupleId < 200; tupleId++) {
			// Keys are multiples of 7, so the ids are sparse.
			tuples.put(tupleId * 7, new double[] { tupleId, tupleId * 2.5 });
		}
		MemoryCompactCacheObject<ByteBuffer, double[]> segment =
				new MemoryCompactCacheObject<ByteBuffer, double[]>(tuples, 2, true, DataStore.HEAP);

		MemoryEfficientByteArrayOutputStream out = new MemoryEfficientByteArrayOutputStream(512).serialize(segment);
		// Reads only the first out.size() bytes of the array.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray(), 0, out.size()));
		MemoryCompactCacheObject<ByteBuffer, double[]> read = (MemoryCompactCacheObject<ByteBuffer, double[]>) in.readObject();

		assertEquals(200, read.size());
		// Offset 8 is the second double: key 1393 holds {199, 497.5}.
		assertEquals(199 * 2.5, read.get(199 * 7).getDouble(8), 0.0);
		assertEquals(3.0, read.get(21).getDouble(0), 0.0);
		// 5 is not a multiple of 7, so no tuple exists there.
		assertNull(read.get(5));
	}
}
