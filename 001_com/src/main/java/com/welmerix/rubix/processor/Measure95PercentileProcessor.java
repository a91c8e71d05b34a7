/*
 * Computes one 95th-percentile value per dimension combination, for requests that are not time
 * series. getDependentDataRequest fetches a time series of the dependent measure over the range
 * from Utility.getPreviousMonthStartEndTime. execute sizes a bounded min heap from that data's
 * span, and buildHeap fills one heap per combination of dimension values. Each heap's result is
 * then written as a single value into the matching response record.
 */
package com.welmerix.rubix.processor;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.ICubeManager;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class Measure95PercentileProcessor extends AbstractMeasureProcessor {

	protected IMeasure outputMeasure;

	protected IMeasure dependentMeasure;

	/**
	 * Chooses the cube for the dependent request from the basic measures derived from the
	 * dependent measure.
	 */
	protected ICubeManager cubeManager;

	public Measure95PercentileProcessor(IMeasure outputMeasure,
			IMeasure dependentMeasure, ICubeManager cubeManager) {
		this.outputMeasure = outputMeasure;
		this.dependentMeasure = dependentMeasure;
		this.cubeManager = cubeManager;
	}

	/**
	 * Keeps a min heap of the largest 5% of the sample values per dimension
	 * value combination and sets the head of the heap as the 95th percentile.
	 * When the heap did not fill up to its maximum size, 0 is set instead.
	 * Time series requests are not supported.
	 */
	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentData) {
		if (request.getRequestDataType().equals(RequestDataType.TimeSeries)) {
			throw new RuntimeException("Timeseries request not supported.");
		} 

		int maxHeapSize = getHeapMaxSize(request, dependentData);
		Map<Collection<Integer>, PriorityQueue<Double>> top5TileHeapByDims = new HashMap<Collection<Integer>, PriorityQueue<Double>>();

		buildHeap(dependentData, top5TileHeapByDims,
				maxHeapSize);
		IndexedTable iTable = response.getTable();

		Integer dstIndex = iTable.getIndexForMeasure(outputMeasure);
		for (Map.Entry<Collection<Integer>, PriorityQueue<Double>> entry : top5TileHeapByDims
				.entrySet()) {
			PriorityQueue<Double> priorityQueue = entry.getValue();
			double[] valueAt95tile = new double[1];
			// When the heap is full, its head is the smallest of the largest maxHeapSize samples,
			// which is the value taken as the percentile.
			valueAt95tile[0] = priorityQueue.size() == maxHeapSize ? priorityQueue.peek() : 0;
			// Records are looked up by the list of dimension values; combinations with no record
			// in the response table are skipped.
			IRecord record = iTable.getRecord(entry.getKey());
			if(record != null)
				record.setMeasureValue(dstIndex, valueAt95tile);
		}
	}

	protected int getHeapMaxSize(IRequest request, IndexedTable dependentData) {
		// The number of granularity intervals in the span, 5% of that with integer division, plus
		// 1; a span of 2,592,000 with granularity 3,600 gives 720, then 36, then 37. The +1 keeps
		// the size at least 1.
		return (((int)((dependentData.getEndTime() - dependentData.getStartTime()) / dependentData.getDataTimeGranularity().getGranularity())) * 5 / 100) + 1;
	}

	/*
	 * builds, per dimension value combination, a min heap holding the largest
	 * dependent measure values.
	 */
	private void buildHeap(IndexedTable table,
			Map<Collection<Integer>, PriorityQueue<Double>> top5TileHeapByDims,
			int maxHeapSize) {
		IRecord iter = table.iterator(0, table.getNumberOfRecords());

		while (iter.hasNext()) {

			// LinkedList equality is element by element in order, so records with the same
			// dimension values in the same dimension order share one heap.
			Collection<Integer> dims = new LinkedList<Integer>();
			IRecord record = iter.next();
			Collection<IDimension> dimNames = record.getDimensions();
			for(IDimension dimName : dimNames) {
				dims.add(record.getDimensionValue(dimName));
			}
			
			PriorityQueue<Double> minHeap = top5TileHeapByDims.get(dims);
			if (minHeap == null) {
				minHeap = new PriorityQueue<Double>();
				top5TileHeapByDims.put(dims, minHeap);
			}

			// If the dependent data lacks the measure, the heap stays empty and execute writes 0.
			Integer srcIndex = table.getIndexForMeasure(dependentMeasure);
			if (srcIndex != null) {
				for (int sampleTimeIndex = 0; sampleTimeIndex < record
						.getNumberOfSamples(); sampleTimeIndex++) {
					minHeap.add(record.getMeasureValue(srcIndex, sampleTimeIndex));
					// Removing the head on overflow drops the smallest value, so only the largest
					// samples survive; with a max of 2 and samples 5, 1, 9, the heap ends as {5,
					// 9} with head 5.
					if(minHeap.size() > maxHeapSize){
						minHeap.remove();
					}
				}
			}
		}
	}

	@Override
	public Collection<IRequest> getDependentDataRequest(
			IRequest request, IMeasureProcessorMap measureProcessorMap) {

		long[] previousMonthStartEndTime = Utility.getPreviousMonthStartEndTime(request.getStartTime());
		List<IMeasure> basicMeasures = ProcessorUtils.selectBasicMeasures(Lists.newArrayList(ProcessorUtils.deriveDependentMeasures(
				Lists.newArrayList((dependentMeasure)), measureProcessorMap)));
		ICube cube = cubeManager.getCube(request, basicMeasures);
		// Asked for as a TimeSeries so each record carries per-sample values; the cube's time
		// granularity is passed along with the request's own.
		IRequest req = new Request(request.getDimensions(),
				request.getCubeContextDimensions(), this.getDependentMeasures(), request.getFilterRequest(),
				(int) previousMonthStartEndTime[0],
				(int) previousMonthStartEndTime[1], 
				request.getFilter(),
				request.getSortProperty(), RequestDataType.TimeSeries,
				request.getParamerterMap(), request.getTimeGranularity(), cube.getTimeGranularity(), null, 
				request.getBinSource(), false);
		return Lists.newArrayList(req);
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList(dependentMeasure);
	}

}
