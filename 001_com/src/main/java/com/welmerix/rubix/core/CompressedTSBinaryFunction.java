package com.welmerix.rubix.core;

import com.google.common.collect.Lists;
import com.welmerix.concurrentflows.CompressedIntegerSeriesFactory;
import com.welmerix.concurrentflows.ICompressIntegerSeries;
import com.welmerix.concurrentflows.IResult;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.util.Utility;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements AbstractBinaryFunction to aggregate the result
 * 
 */
public class CompressedTSBinaryFunction extends AbstractBinaryFunction {
	private static Logger logger = LoggerFactory
			.getLogger(CompressedTSBinaryFunction.class);

	private ICompressIntegerSeries compressIntegerSeries;

	private ICompressedTSPolicyConfigurator kmConfigurator;

	public CompressedTSBinaryFunction(String typeOfLevelDeterminationAlgorithm,
			ICompressedTSPolicyConfigurator kmConfigurator) {
		// The factory picks the series implementation from the algorithm name, so aggregation and
		// result computation use the same encoding.
		this.compressIntegerSeries = CompressedIntegerSeriesFactory
				.create(typeOfLevelDeterminationAlgorithm);
		this.kmConfigurator = kmConfigurator;
	}

	@Override
	public ByteBuffer init() {
		// Aggregation starts from the shared empty buffer rather than a fresh allocation.
		return Utility.EMPTY_BUFFER;
	}

	@Override
	public ByteBuffer computeHorizontal(ByteBuffer bitArray1,
			ByteBuffer bitArray2, ArrayList<Integer> filterKeys) {
		// Horizontal aggregation is available only over a whole set, through computeAllHorizontal.
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public ByteBuffer computeVertical(ByteBuffer bitArray1,
			ByteBuffer bitArray2, ArrayList<Integer> filterKeys) {
		logger.debug("Aggregate vertically in CompressedTSBinaryFunction");
		// A pairwise vertical merge is a two-element case of the same computeBuffer path that
		// computeAllVertical uses.
		Buffer[] byteBuffers = new Buffer[] { bitArray1.getJavaByteBuffer(),
				bitArray2.getJavaByteBuffer() };
		return new ByteBuffer((java.nio.ByteBuffer) compressIntegerSeries
				.computeBuffer(byteBuffers));
	}

	@Override
	public ByteBuffer computeAllHorizontal(Iterable<java.nio.ByteBuffer> buffers,
			byte[] emptyBuffersPosition, Long granularity, ArrayList<Integer> filterKeys) {
		// The raw cast lets the NIO buffers be handled as plain Buffer elements.
		List<Buffer> bufferList = (List) Lists.newArrayList(buffers);
		logger.debug(new StringBuilder()
				.append("Aggregate all horizontal in CompressedTSBinaryFunction ; buffers length:")
				.append(bufferList.size()).append(", emptyBufferPositions:")
				.append(Arrays.toString(emptyBuffersPosition))
				.append(", granularity:").append(granularity).toString());
		Buffer[] bufferArr = (Buffer[]) bufferList.toArray(new Buffer[bufferList
				.size()]);
		// The result has one slot per flag, and the buffers fill the zero-flagged slots in order.
		// There must be at least as many buffers as zero flags, and any extra buffers are ignored.
		// For example, flags [0,1,0] with buffers A and B give [A, empty, B].
		Buffer[] newBufferArr = new Buffer[emptyBuffersPosition.length];
		int k = 0;
		// positions flagged 1 get an empty buffer; the rest take the given buffers in order
		for (int i = 0; i < emptyBuffersPosition.length; i++) {
			if (emptyBuffersPosition[i] == 1) {
				newBufferArr[i] = Utility.EMPTY_NIO_BUFFER;
			} else {
				newBufferArr[i] = (java.nio.ByteBuffer) bufferArr[k];
				k++;
			}
		}

		// The policy sees the filled array, empty placeholders included, together with the
		// granularity.
		ICompressedTSPolicyData policyData = kmConfigurator.getPolicyData(
				compressIntegerSeries, newBufferArr, granularity);
		logger.debug(new StringBuilder().append("Using Policy in CompressedTSBinaryFunction ; levels:")
			.append(policyData.getLevels())
			.append(", floatSize:")
			.append(policyData.getFloatSize())
			.append(", series length:")
			.append(policyData.getSeriesLength()).toString());
		return new ByteBuffer((java.nio.ByteBuffer) compressIntegerSeries
				.aggregateHorizontly(newBufferArr, policyData.getLevels(),
						policyData.getFloatSize(), policyData.getSeriesLength()));
	}

	@Override
	public ByteBuffer computeAllVertical(Iterable<java.nio.ByteBuffer> buffers, ArrayList<Integer> filterKeys) {
		List<Buffer> bufferList = (List) Lists.newArrayList(buffers);
		
		// No empty-position filling happens here; buffers are merged in iteration order.
		Buffer[] newBufferArr = (Buffer[]) bufferList.toArray(new Buffer[bufferList
				.size()]);
		logger.debug(new StringBuilder().append("Aggregate all vertical in CompressedTSBinaryFunction ; buffers length:").append(bufferList
				.size()).toString());
		return new ByteBuffer((java.nio.ByteBuffer) compressIntegerSeries
				.computeBuffer(newBufferArr));
	}

	@Override
	public IResult processBuffer(ByteBuffer buffer) {
		logger.debug("Compute result in CompressedTSBinaryFunction");
		// The result is computed from the underlying NIO buffer, not from the wrapper.
		return compressIntegerSeries.compute(buffer.getJavaByteBuffer());
	}

	@Override
	public ByteBuffer compute(ByteBuffer bitArray1, ByteBuffer bitArray2) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public double toDouble(ByteBuffer bitArray) {
		throw new UnsupportedOperationException("Method not supported");
	}

	@Override
	public ByteBuffer toByteBuffer(int measure) {
		throw new UnsupportedOperationException("Method not supported");
	}
}
