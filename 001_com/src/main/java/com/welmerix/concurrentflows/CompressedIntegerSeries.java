package com.welmerix.concurrentflows;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Compressed integer series. Layout, read from position 0:
 * <pre>
 *   int seriesLength n | int levels L | int floatSize (4 or 8)
 *   L level values, ascending (float when floatSize is 4, double when 8)
 *   n bytes: for each sample the index of its level
 * </pre>
 * A buffer shorter than the header is the empty series. At most 256 levels are kept. When a
 * series has no more distinct values than levels, the levels are those values, the rest
 * repeating the largest, and nothing is lost; otherwise each sample takes the nearest level.
 */
class CompressedIntegerSeries implements ICompressIntegerSeries {

	static final int HEADER_SIZE = 12;
	static final int MAX_LEVELS = 256;
	private static final int KMEANS_ITERATIONS = 20;

	private final boolean kmeans;
	private final int percentile;

	CompressedIntegerSeries(boolean kmeans, int percentile) {
		this.kmeans = kmeans;
		this.percentile = percentile;
	}

	@Override
	public Buffer computeBuffer(Buffer[] buffers) {
		double[][] series = new double[buffers.length][];
		int length = 0;
		int levels = 0;
		int floatSize = 4;
		for (int i = 0; i < buffers.length; i++) {
			ByteBuffer buffer = (ByteBuffer) buffers[i];
			series[i] = decode(buffer);
			length = Math.max(length, series[i].length);
			if (series[i].length > 0) {
				levels = Math.max(levels, buffer.getInt(4));
				floatSize = Math.max(floatSize, buffer.getInt(8));
			}
		}
		if (length == 0) {
			return ByteBuffer.allocate(0);
		}
		double[] sum = new double[length];
		for (double[] values : series) {
			for (int i = 0; i < values.length; i++) {
				sum[i] += values[i];
			}
		}
		return encode(sum, levels, floatSize);
	}

	@Override
	public Buffer aggregateHorizontly(Buffer[] buffers, int levels, int floatSize, int seriesLength) {
		double[][] series = new double[buffers.length][];
		int binLength = 0;
		for (int i = 0; i < buffers.length; i++) {
			series[i] = decode((ByteBuffer) buffers[i]);
			if (binLength == 0) {
				binLength = series[i].length;
			}
		}
		if (binLength == 0) {
			return ByteBuffer.allocate(0);
		}
		// an empty bin stands for a bin of zero samples as long as the first non-empty one
		int total = 0;
		for (double[] values : series) {
			total += values.length == 0 ? binLength : values.length;
		}
		double[] joined = new double[total];
		int offset = 0;
		for (double[] values : series) {
			System.arraycopy(values, 0, joined, offset, values.length);
			offset += values.length == 0 ? binLength : values.length;
		}
		if (total <= seriesLength) {
			return encode(joined, levels, floatSize);
		}
		// down to seriesLength samples, each the mean of its share of the joined samples
		double[] reduced = new double[seriesLength];
		for (int i = 0; i < seriesLength; i++) {
			int from = (int) ((long) i * total / seriesLength);
			int to = (int) ((long) (i + 1) * total / seriesLength);
			double sum = 0;
			for (int j = from; j < to; j++) {
				sum += joined[j];
			}
			reduced[i] = sum / (to - from);
		}
		return encode(reduced, levels, floatSize);
	}

	@Override
	public IResult compute(ByteBuffer buffer) {
		double[] values = decode(buffer);
		if (values.length == 0) {
			return new Result(0, 0, 0, 0);
		}
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		double sum = 0;
		for (double value : values) {
			sum += value;
		}
		// nearest-rank percentile
		int rank = (int) Math.ceil(percentile / 100.0 * sorted.length);
		double px = sorted[Math.max(rank, 1) - 1];
		return new Result((float) sorted[sorted.length - 1], (float) sorted[0], (float) (sum / values.length), (float) px);
	}

	static double[] decode(ByteBuffer buffer) {
		if (buffer == null || buffer.capacity() < HEADER_SIZE) {
			return new double[0];
		}
		int length = buffer.getInt(0);
		int levels = buffer.getInt(4);
		int floatSize = buffer.getInt(8);
		double[] levelValues = new double[levels];
		for (int i = 0; i < levels; i++) {
			levelValues[i] = floatSize == 8 ? buffer.getDouble(HEADER_SIZE + 8 * i) : buffer.getFloat(HEADER_SIZE + 4 * i);
		}
		int indexStart = HEADER_SIZE + levels * floatSize;
		double[] values = new double[length];
		for (int i = 0; i < length; i++) {
			values[i] = levelValues[buffer.get(indexStart + i) & 0xff];
		}
		return values;
	}

	ByteBuffer encode(double[] values, int levels, int floatSize) {
		if (floatSize != 8) {
			floatSize = 4;
		}
		levels = Math.max(1, Math.min(levels, MAX_LEVELS));
		double[] levelValues = levels(values, levels);
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + levelValues.length * floatSize + values.length);
		buffer.putInt(values.length);
		buffer.putInt(levelValues.length);
		buffer.putInt(floatSize);
		for (double level : levelValues) {
			if (floatSize == 8) {
				buffer.putDouble(level);
			} else {
				buffer.putFloat((float) level);
			}
		}
		for (double value : values) {
			buffer.put((byte) nearest(levelValues, value));
		}
		buffer.clear();
		return buffer;
	}

	private double[] levels(double[] values, int levels) {
		TreeSet<Double> distinct = new TreeSet<Double>();
		for (double value : values) {
			distinct.add(value);
		}
		if (distinct.size() <= levels) {
			// all the levels asked for are kept, the unused ones repeating the largest value, so
			// that a sum of such series (computeBuffer) is not held to their few values
			double[] exact = new double[levels];
			int i = 0;
			for (Double value : distinct) {
				exact[i++] = value;
			}
			Arrays.fill(exact, i, levels, i == 0 ? 0 : exact[i - 1]);
			return exact;
		}
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		double min = sorted[0];
		double max = sorted[sorted.length - 1];
		double[] centres = new double[levels];
		if (kmeans) {
			// start from the quantiles, then Lloyd iterations
			for (int i = 0; i < levels; i++) {
				centres[i] = sorted[(int) ((i + 0.5) * sorted.length / levels)];
			}
			for (int iteration = 0; iteration < KMEANS_ITERATIONS; iteration++) {
				double[] sums = new double[levels];
				int[] counts = new int[levels];
				for (double value : sorted) {
					int level = nearest(centres, value);
					sums[level] += value;
					counts[level]++;
				}
				boolean moved = false;
				for (int i = 0; i < levels; i++) {
					if (counts[i] > 0 && sums[i] / counts[i] != centres[i]) {
						centres[i] = sums[i] / counts[i];
						moved = true;
					}
				}
				Arrays.sort(centres);
				if (!moved) {
					break;
				}
			}
		} else {
			double width = (max - min) / levels;
			for (int i = 0; i < levels; i++) {
				centres[i] = min + (i + 0.5) * width;
			}
		}
		return centres;
	}

	/**
	 * Index of the level nearest to value; levels must be ascending.
	 */
	private static int nearest(double[] levels, double value) {
		int best = 0;
		for (int i = 1; i < levels.length; i++) {
			if (Math.abs(levels[i] - value) < Math.abs(levels[best] - value)) {
				best = i;
			}
		}
		return best;
	}

	private static class Result implements IResult {
		private final float max;
		private final float min;
		private final float mean;
		private final float px;

		Result(float max, float min, float mean, float px) {
			this.max = max;
			this.min = min;
			this.mean = mean;
			this.px = px;
		}

		@Override
		public float getMaxValue() {
			return max;
		}

		@Override
		public float getMinValue() {
			return min;
		}

		@Override
		public float getMeanValue() {
			return mean;
		}

		@Override
		public float getPxValue() {
			return px;
		}
	}
}
