/*
 * Converts a binary ByteBuffer measure into double values with the input measure's binary function
 * and writes them to an output measure of the response table. For aggregate requests, each source
 * record's aggregate buffer becomes one double. For time-series requests, the destination record's
 * sample times are merged with the source's, and each merged time receives a converted buffer or
 * the converted init buffer. The record's other measures are then stretched to the merged times. A
 * completion strategy passed to the constructor replaces the inherited one.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.ITSCompletionStrategy;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class ByteBufferToDoubleProcessor extends AbstractMeasureProcessor {

	private IMeasure inputMeasure;
	private IMeasure outputMeasure;
	private ITSCompletionStrategy tsStrategy;
	/**
	 * Built once from the binary function's init(); its converted value fills merged times that
	 * have no source buffer, both in the output and in non-double measures.
	 */
	private ByteBuffer initBuffer;
	

	public ByteBufferToDoubleProcessor(IMeasure outputMeasure,
			IMeasure inputMeasure) {
		this(outputMeasure, inputMeasure, null);
	}
	public ByteBufferToDoubleProcessor(IMeasure outputMeasure,
			IMeasure inputMeasure, ITSCompletionStrategy tsStrategy) {
		this.outputMeasure = outputMeasure;
		this.inputMeasure = inputMeasure;
		this.tsStrategy = tsStrategy;
		this.initBuffer = inputMeasure.getBinaryFunction().init();
	}

	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentData) {
		IndexedTable table = response.getTable();
		int outputIndex = table.getIndexForMeasure(outputMeasure);
		int inputIndex = dependentData.getIndexForMeasure(inputMeasure);
		 
		IRecord iterRecord = dependentData.iterator(0, dependentData.getNumberOfRecords());
		while (iterRecord.hasNext()) {
			IRecord srcRecord = iterRecord.next();
			// The destination record is found or created from the source record; only the
			// aggregate branch guards against null.
			final IRecord destRecord = table.getOrCreateRecord(srcRecord);
			if (request.getRequestDataType() == RequestDataType.Aggregate) {
				if(destRecord != null) {
					destRecord.setMeasureValue(
							outputIndex,
							inputMeasure.getBinaryFunction().toDouble(srcRecord.getBitArrayAggrMeasureValue(inputIndex)));
				}
			} else {
				// Captured before the merge so that the other measures can later be realigned from
				// their old positions.
				final long[] oldSampleTimes = destRecord.getSampleTimes();
				destRecord.setSampleTimes(Utility.mergeSampleTimes(srcRecord.getSampleTimes(), destRecord.getSampleTimes()));
				final long[] requiredSampleTimes = destRecord.getSampleTimes();
				final long[] presentSampleTimes = srcRecord.getSampleTimes();
				final ByteBuffer[] byteBufferValues = srcRecord.getBitArrayMeasureValues(inputIndex);
				// A fresh zeroed array is installed first, and the per-index setter then fills it
				// slot by slot.
				double[] dstMeasure = new double[requiredSampleTimes.length];
				//TODO: check if the existing values will be overriden if the value measure is already present
				destRecord.setMeasureValue(outputIndex, dstMeasure);
				int presentTimeIndex = 0;
				// Two-pointer walk over ascending times: required [1,2,3] and present [1,3] give
				// converted buffers at 1 and 3, and the converted init buffer at 2.
				for(int requiredTimeIndex = 0; requiredTimeIndex<requiredSampleTimes.length; ++requiredTimeIndex) {
					if(presentTimeIndex<presentSampleTimes.length && requiredSampleTimes[requiredTimeIndex] == presentSampleTimes[presentTimeIndex]) {
						destRecord.setMeasureValue(outputIndex, requiredTimeIndex, inputMeasure.getBinaryFunction().toDouble(byteBufferValues[presentTimeIndex]));
						presentTimeIndex++;
					} else {
						destRecord.setMeasureValue(outputIndex, requiredTimeIndex, inputMeasure.getBinaryFunction().toDouble(initBuffer));
					}
				}
				// sample times grew: realign the other measures of the record to the merged times
				if(oldSampleTimes.length != requiredSampleTimes.length) {
					// The position within getMeasures is used as the column index for each
					// measure.
					int measureIndex = -1;
					for(IMeasure measure : table.getMeasures()) {
						measureIndex++;
						// The output column was just rebuilt, and the input measure is skipped, so
						// neither is realigned.
						if(measure.equals(outputMeasure) || measure.equals(inputMeasure)) {
							continue;
						}
						dstMeasure = new double[requiredSampleTimes.length];
						final double[] srcMeausre = destRecord.getMeasureValues(measureIndex);
						destRecord.setMeasureValue(measureIndex, dstMeasure);
						// Same walk against the old times: old [1,3] merged to [1,2,3] copies the
						// values at 1 and 3 and fills slot 2.
						int oldIndex = 0;
						for(int requiredTimeIndex = 0; requiredTimeIndex<requiredSampleTimes.length; ++requiredTimeIndex) {
							if(oldIndex<oldSampleTimes.length && requiredSampleTimes[requiredTimeIndex] == oldSampleTimes[oldIndex]) {
								destRecord.setMeasureValue(measureIndex, requiredTimeIndex, srcMeausre[oldIndex]);
								oldIndex++;
							} else {
								// Double-typed measures are filled with their aggregation
								// function's init value; binary ones with the converted init
								// buffer.
								double value = 0d;
								if(Utility.isDoubleDataType(measure)) {
									value = measure.getAggregationFunction().init();
								} else {
									value = measure.getBinaryFunction().toDouble(initBuffer);
								}
								destRecord.setMeasureValue(measureIndex, requiredTimeIndex, value);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public Collection<IRequest> getDependentDataRequest(IRequest request,
			IMeasureProcessorMap measureProcessorMap) {
		Request depRequest = new Request(request);
		// The copied request keeps every other setting and asks only for the binary input measure.
		depRequest.setMeasures((List<IMeasure>) Lists.newArrayList((IMeasure)inputMeasure));
		return Lists.newArrayList((IRequest)depRequest);
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		// Returns an empty list even though getDependentDataRequest still fetches the input
		// measure.
		return (List<IMeasure>)Collections.EMPTY_LIST;
	}
	
	@Override
	public ITSCompletionStrategy getTSCompletionStrategy(IndexedTable indexedTable,TimeZone timeZone) {
		// Both overloads use the constructor's strategy when one was given, and otherwise the
		// inherited one.
		if(tsStrategy == null)
			return super.getTSCompletionStrategy(indexedTable,timeZone);
		else return this.tsStrategy;
	}
	@Override
	public ITSCompletionStrategy getTSCompletionStrategy(IndexedTable indexedTable) {
		if(tsStrategy == null)
			return super.getTSCompletionStrategy(indexedTable);
		else return this.tsStrategy;
	}

}
