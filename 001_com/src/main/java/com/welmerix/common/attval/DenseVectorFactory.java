package com.welmerix.common.attval;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Hands out the dense vector operator. A dense vector is
 * <pre>
 *   int length | length x float
 * </pre>
 * read from position 0; a buffer with fewer than four bytes is the empty vector. Vectors of
 * different lengths aggregate to the longest length, the missing elements counting as 0.
 */
public class DenseVectorFactory {

	private static final IDenseVectorOperator OPERATOR = new IDenseVectorOperator() {

		@Override
		public ByteBuffer horizontalAggregate(List<ByteBuffer> buffers) {
			return sum(buffers);
		}

		@Override
		public ByteBuffer verticalAggregate(List<ByteBuffer> buffers) {
			return sum(buffers);
		}

		@Override
		public int getSize(ByteBuffer buffer) {
			return 4 + 4 * length(buffer);
		}
	};

	private DenseVectorFactory() {
	}

	public static IDenseVectorOperator getDenseVectorOperator() {
		return OPERATOR;
	}

	private static int length(ByteBuffer buffer) {
		if (buffer == null || buffer.capacity() < 4) {
			return 0;
		}
		return buffer.getInt(0);
	}

	private static ByteBuffer sum(List<ByteBuffer> buffers) {
		int length = 0;
		for (ByteBuffer buffer : buffers) {
			length = Math.max(length, length(buffer));
		}
		float[] sum = new float[length];
		for (ByteBuffer buffer : buffers) {
			int n = length(buffer);
			for (int i = 0; i < n; i++) {
				sum[i] += buffer.getFloat(4 + 4 * i);
			}
		}
		ByteBuffer result = ByteBuffer.allocate(4 + 4 * length);
		result.putInt(length);
		for (float value : sum) {
			result.putFloat(value);
		}
		result.clear();
		return result;
	}
}
