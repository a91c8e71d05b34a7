package com.welmerix.common.pcsa;

import com.welmerix.common.BinaryFunction;

import java.nio.ByteBuffer;

/**
 * Distinct counting by probabilistic counting with stochastic averaging (Flajolet and Martin).
 * Layout (V2), 4104 bytes:
 * <pre>
 *   int magic 'PCS2' | int number of bitmaps (1024) | 1024 x int bitmap
 * </pre>
 * A value's 64-bit hash picks a bitmap by its low 10 bits and sets the bit numbered by the
 * trailing zeros of the rest. The first layout (V1) held the 1024 bitmaps from byte 0 without a
 * header. A buffer shorter than a bitmap's offset reads as zero bitmaps there, so the empty
 * buffer counts 0.
 */
public class PCSAFunction implements BinaryFunction {

	static final int MAGIC = 0x50435332;
	static final int NUM_MAPS = 1024;
	static final int HEADER_SIZE = 8;
	static final int SIZE = HEADER_SIZE + 4 * NUM_MAPS;
	private static final double PHI = 0.77351;
	private static final double KAPPA = 1.75;

	/**
	 * Records value in the sketch (done where the records are read, before the sketches reach
	 * the cubes).
	 */
	public void offer(ByteBuffer buffer, long value) {
		long hash = mix(value);
		int map = (int) (hash & (NUM_MAPS - 1));
		int bit = Math.min(Long.numberOfTrailingZeros(hash >>> 10), 31);
		int offset = HEADER_SIZE + 4 * map;
		buffer.putInt(offset, buffer.getInt(offset) | (1 << bit));
	}

	@Override
	public double toDouble(ByteBuffer buffer) {
		int empty = 0;
		long sumOfR = 0;
		for (int map = 0; map < NUM_MAPS; map++) {
			int bitmap = bitmap(buffer, map);
			if (bitmap == 0) {
				empty++;
			}
			// R: position of the lowest zero bit
			sumOfR += Integer.numberOfTrailingZeros(~bitmap);
		}
		if (empty > 0) {
			// linear counting over the empty bitmaps while many are still empty
			double linear = NUM_MAPS * Math.log((double) NUM_MAPS / empty);
			if (linear <= 2.5 * NUM_MAPS) {
				return linear;
			}
		}
		// with the small-range correction of Scheuermann and Mauve
		double meanR = (double) sumOfR / NUM_MAPS;
		return NUM_MAPS / PHI * (Math.pow(2, meanR) - Math.pow(2, -KAPPA * meanR));
	}

	@Override
	public ByteBuffer merge(ByteBuffer first, ByteBuffer second) {
		for (int map = 0; map < NUM_MAPS; map++) {
			int offset = HEADER_SIZE + 4 * map;
			first.putInt(offset, bitmap(first, map) | bitmap(second, map));
		}
		writeHeader(first);
		return first;
	}

	@Override
	public ByteBuffer newByteBuffer() {
		ByteBuffer buffer = ByteBuffer.allocate(SIZE);
		writeHeader(buffer);
		return buffer;
	}

	@Override
	public int getByteArrayWidth(ByteBuffer buffer) {
		return SIZE;
	}

	@Override
	public void bulkUnion(Iterable<ByteBuffer> buffers, ByteBuffer destination) {
		for (ByteBuffer buffer : buffers) {
			merge(destination, buffer);
		}
	}

	@Override
	public void convertToV2(ByteBuffer buffer) {
		if (buffer.capacity() < SIZE || buffer.getInt(0) == MAGIC) {
			return;
		}
		// V1 bitmaps start at byte 0: move them behind the header, last first
		for (int map = NUM_MAPS - 1; map >= 0; map--) {
			buffer.putInt(HEADER_SIZE + 4 * map, buffer.getInt(4 * map));
		}
		writeHeader(buffer);
	}

	private static void writeHeader(ByteBuffer buffer) {
		buffer.putInt(0, MAGIC);
		buffer.putInt(4, NUM_MAPS);
	}

	/**
	 * The bitmap, or 0 where the buffer's limit ends before it.
	 */
	private static int bitmap(ByteBuffer buffer, int map) {
		int offset = HEADER_SIZE + 4 * map;
		return offset + 4 <= buffer.limit() ? buffer.getInt(offset) : 0;
	}

	/**
	 * 64-bit finalizer of MurmurHash3, spreading the value's bits over the whole hash.
	 */
	private static long mix(long value) {
		long h = value;
		h ^= h >>> 33;
		h *= 0xff51afd7ed558ccdL;
		h ^= h >>> 33;
		h *= 0xc4ceb9fe1a85ec53L;
		h ^= h >>> 33;
		return h;
	}
}
