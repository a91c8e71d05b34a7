/*
 * Exercises the measure algorithm libraries directly on hand-built byte buffers: helpers lay out
 * each buffer in the format its operator reads, and the tests merge or aggregate them and check
 * counts, sums and statistics worked out by hand.
 */
package com.welmerix.common;

import static org.junit.Assert.assertEquals;

import com.welmerix.common.attval.AttributeValueBufferOperatorFactory;
import com.welmerix.common.attval.DenseVectorFactory;
import com.welmerix.common.attval.IAttributeValueBufferOperator;
import com.welmerix.common.attval.IDenseVectorOperator;
import com.welmerix.common.pcsa.PCSAFunction;
import com.welmerix.concurrentflows.CompressedIntegerSeriesFactory;
import com.welmerix.concurrentflows.ICompressIntegerSeries;
import com.welmerix.concurrentflows.IResult;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The algorithm libraries behind the byte-buffer measures (core's PCSAFunction, AVSFunction,
 * CompressedTSBinaryFunction and DenseVectorBinaryFunction call them): unique counts,
 * attribute-value sketches, compressed concurrent-flow series and dense vectors.
 */
public class MeasureAlgorithmsTest {

	private static ByteBuffer sketch(PCSAFunction pcsa, int from, int to) {
		ByteBuffer buffer = pcsa.newByteBuffer();
		for (int value = from; value <= to; value++) {
			pcsa.offer(buffer, value);
			// Each value is offered twice, so a sketch that counted duplicates would overshoot the
			// expected distinct counts.
			pcsa.offer(buffer, value);
		}
		return buffer;
	}

	@Test
	public void uniqueCountOfMergedSketchesCountsOverlapOnce() {
		PCSAFunction pcsa = new PCSAFunction();
		// The ranges share 401 to 600, so the union holds 1000 distinct values; the tolerance is
		// 5% of the expected count, as for 3000 below.
		assertEquals(1000, pcsa.toDouble(pcsa.merge(sketch(pcsa, 1, 600), sketch(pcsa, 401, 1000))), 50);
		assertEquals(3000, pcsa.toDouble(sketch(pcsa, 1, 3000)), 150);
		assertEquals(3, Math.round(pcsa.toDouble(sketch(pcsa, 7, 9))));
		// the empty buffer core's PCSAFunction merges into counts nothing
		assertEquals(0, pcsa.toDouble(ByteBuffer.allocate(0)), 0);
	}

	private static ByteBuffer avs(int... keyValues) {
		// Layout: an int pair count, then an int key and a float value per pair, 4 bytes each;
		// avs(3, 30, 5, 50) takes 4 + 16 = 20 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(4 + 4 * keyValues.length);
		buffer.putInt(keyValues.length / 2);
		for (int i = 0; i < keyValues.length; i += 2) {
			buffer.putInt(keyValues[i]).putFloat(keyValues[i + 1]);
		}
		// Resets position to 0 and limit to capacity, leaving the bytes in place, so the operator
		// reads the buffer from its start.
		buffer.clear();
		return buffer;
	}

	@Test
	public void attributeValueMergeSumsKeysAndFilterKeepsOnlyItsKeys() {
		IAttributeValueBufferOperator operator = AttributeValueBufferOperatorFactory.create();
		// Keys 3, 5 and 1, 5 merge into three keys, with key 5 summed to 50 + 5 = 55; a key in
		// neither buffer, such as 4, looks up as 0.
		ByteBuffer merged = operator.aggregateIntoMaxBuffer(Arrays.asList(avs(3, 30, 5, 50), avs(1, 10, 5, 5)));
		Map<Integer, Float> pairs = new HashMap<Integer, Float>();
		operator.getAllPairs(merged, pairs);
		assertEquals(3, pairs.size());
		assertEquals(55f, operator.lookup(merged, 5), 0);
		assertEquals(10f, operator.lookup(merged, 1), 0);
		assertEquals(0f, operator.lookup(merged, 4), 0);

		ByteBuffer filtered = operator.aggregateOnFilter(Arrays.asList(avs(3, 30, 5, 50), avs(1, 10, 5, 5)), Arrays.asList(5));
		pairs.clear();
		operator.getAllPairs(filtered, pairs);
		assertEquals(1, pairs.size());
		assertEquals(55f, pairs.get(5), 0);
	}

	/**
	 * A series laid out losslessly: one level per sample.
	 */
	private static ByteBuffer series(int... values) {
		// A 12-byte header of three ints, then a float and an index byte per sample, so three
		// samples take 12 + 15 = 27 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(12 + 5 * values.length);
		buffer.putInt(values.length).putInt(values.length).putInt(4);
		for (int value : values) {
			buffer.putFloat(value);
		}
		for (int i = 0; i < values.length; i++) {
			buffer.put((byte) i);
		}
		buffer.clear();
		return buffer;
	}

	@Test
	public void compressedSeriesJoinsBinsPadsEmptyOnesAndSumsKeys() {
		ICompressIntegerSeries function = CompressedIntegerSeriesFactory.create("KMEANS");
		// core's CompressedTSBinaryFunction puts the empty buffer where a bin has no data
		Buffer joined = function.aggregateHorizontly(new Buffer[] { series(1, 2, 3), ByteBuffer.allocate(0), series(7, 8, 9) }, 12, 4, 12);
		// The empty middle bin turns into three zero samples: nine samples summing
		// 1+2+3+0+0+0+7+8+9 = 30, hence min 0 and mean 30/9.
		IResult result = function.compute((ByteBuffer) joined);
		assertEquals(9f, result.getMaxValue(), 0);
		assertEquals(0f, result.getMinValue(), 0);
		assertEquals(30f / 9, result.getMeanValue(), 1e-5);
		assertEquals(9f, result.getPxValue(), 0);

		// computeBuffer adds series sample by sample: 1+10, 2+20 and 3+30 give 11, 22 and 33.
		result = function.compute((ByteBuffer) function.computeBuffer(new Buffer[] { series(1, 2, 3), series(10, 20, 30) }));
		assertEquals(33f, result.getMaxValue(), 0);
		assertEquals(11f, result.getMinValue(), 0);

		// keys whose bins were joined with two values each still sum to their four values
		Buffer first = function.aggregateHorizontly(new Buffer[] { series(1, 1), series(2, 2) }, 12, 4, 12);
		Buffer second = function.aggregateHorizontly(new Buffer[] { series(10, 20), series(10, 20) }, 12, 4, 12);
		// The joined series 1, 1, 2, 2 and 10, 20, 10, 20 add to 11, 21, 12, 22: max 22, min 11,
		// mean 66/4 = 16.5.
		result = function.compute((ByteBuffer) function.computeBuffer(new Buffer[] { first, second }));
		assertEquals(22f, result.getMaxValue(), 0);
		assertEquals(11f, result.getMinValue(), 0);
		assertEquals(16.5f, result.getMeanValue(), 1e-5);
	}

	@Test
	public void compressedSeriesLongerThanPolicyIsAveragedDownAndQuantized() {
		ICompressIntegerSeries function = CompressedIntegerSeriesFactory.create("UNIFORM");
		Buffer[] bins = new Buffer[4];
		for (int bin = 0; bin < 4; bin++) {
			bins[bin] = series(bin * 6, bin * 6 + 6, bin * 6, bin * 6 + 6, bin * 6, bin * 6 + 6);
		}
		// 24 samples down to 12, each the mean of a pair: 3, 9, 15 and 21, three times each
		IResult result = function.compute((ByteBuffer) function.aggregateHorizontly(bins, 12, 4, 12));
		assertEquals(21f, result.getMaxValue(), 0);
		assertEquals(3f, result.getMinValue(), 0);
		// The mean of 3, 9, 15 and 21, each taken three times, is 48/4 = 12.
		assertEquals(12f, result.getMeanValue(), 1e-5);

		// two levels for four distinct values: the middles of the halves of [3, 21]
		result = function.compute((ByteBuffer) function.aggregateHorizontly(bins, 2, 4, 12));
		// The halves [3, 12] and [12, 21] have middles 7.5 and 16.5.
		assertEquals(16.5f, result.getMaxValue(), 1e-5);
		assertEquals(7.5f, result.getMinValue(), 1e-5);
	}

	@Test
	public void denseVectorsAddElementWise() {
		IDenseVectorOperator operator = DenseVectorFactory.getDenseVectorOperator();
		ByteBuffer a = ByteBuffer.allocate(12).putInt(2).putFloat(1).putFloat(2);
		ByteBuffer b = ByteBuffer.allocate(16).putInt(3).putFloat(10).putFloat(20).putFloat(30);
		ByteBuffer sum = operator.verticalAggregate(Arrays.asList(a, b));
		// The sum takes the longer length, three floats after the int header; its third element is
		// 30 from b alone.
		assertEquals(16, operator.getSize(sum));
		assertEquals(11f, sum.getFloat(4), 0);
		assertEquals(22f, sum.getFloat(8), 0);
		assertEquals(30f, sum.getFloat(12), 0);
	}
}
