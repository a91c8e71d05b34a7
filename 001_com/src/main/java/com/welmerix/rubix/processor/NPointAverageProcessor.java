/*
 * Computes a trailing average for each sample time of each record in the response table: the mean
 * of the dependent measure at the N preceding time slots, with N coming from a request parameter.
 * getDependentDataRequest first asks for the dependent measure over a window ending at the request
 * start. execute compresses that data with a reflectively built aggregation policy and reads slots
 * before the request start from it, while slots inside the request come from the record itself.
 * Slots with no values found get the unknown-measure constant, and the response table is replaced
 * by a copy carrying only the output measure.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.MeasureConstants;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IAggregationPolicy;
import com.welmerix.rubix.workflow.ICubeManager;
import com.welmerix.rubix.workflow.IKey;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NPointAverageProcessor extends AbstractMeasureProcessor {

	protected IMeasure previousNPointsBasicMeasure_;
	protected IMeasure outputMeasure_;
	protected IMeasure dependentMeasure_;
	protected ICubeManager cubeManager_;
	protected IKey timeSeriesAveragingDivisorParamKey_;
	private Class aggregationPolicyClass;
	protected IKey aggregationPolicyKey;


	public NPointAverageProcessor(IMeasure previousNPointsBasicMeasure, IMeasure outputMeasure,IMeasure dependentMeasure, IKey timeSeriesAveragingDivisorParamKey, ICubeManager cubeManager, Class clazz) {
		this(previousNPointsBasicMeasure, outputMeasure, dependentMeasure, timeSeriesAveragingDivisorParamKey, cubeManager, clazz, null);
	}
	
	public NPointAverageProcessor(IMeasure previousNPointsBasicMeasure, IMeasure outputMeasure,IMeasure dependentMeasure, IKey timeSeriesAveragingDivisorParamKey, ICubeManager cubeManager, Class clazz, IKey aggregationPolicyKey) {
		previousNPointsBasicMeasure_ = previousNPointsBasicMeasure;
		outputMeasure_ = outputMeasure;
		dependentMeasure_ = dependentMeasure;
		this.timeSeriesAveragingDivisorParamKey_ = timeSeriesAveragingDivisorParamKey;
		cubeManager_ = cubeManager;
		aggregationPolicyClass = clazz;
		this.aggregationPolicyKey = aggregationPolicyKey;
	}
	
	
	
	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentData) {
		// Returns with the response untouched, so no output measure is added for aggregate
		// requests.
		if (request.getRequestDataType().equals(RequestDataType.Aggregate)) {
			// nPointAverage processor cannot be run on aggregate data.
			return;
		}
		
		IndexedTable table = response.getTable();
		
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		Integer srcIndex = table.getIndexForMeasure(getDependentMeasure());
		
		if (srcIndex == null) {
			throw new RuntimeException(" could not find " + getDependentMeasure() + " for computing " + getOutputMeasure());
		}
		
		IndexedTable previousTable = response.getTable();
		
		// The series fetched for the earlier window is compressed with the configured aggregation
		// policy. It supplies points before the request start; when it is null, those points are
		// simply not counted.
		previousTable = this.getCompressedTimeSeries(request,dependentMeasure_, dependentData);
		
		Integer prevTableSrcIndex = null;
		if (previousTable != null) {
			prevTableSrcIndex = previousTable.getIndexForMeasure(getDependentMeasure());
		}

		// N is read from the request on every call. With N of 0 or less the inner loop never runs
		// and every slot gets the unknown value.
		int previousNPointsNumber = getPreviousNPointsNumber(request);
		
		int sampleTimesGap = (int) table.getDataTimeGranularity().getGranularity();
		
		
		// One row per record, filled in iteration order and handed to createCopyTable together.
		double[][] dstMeasures = new double[table.getNumberOfRecords()][];
		long[][] dstSampleTimes = new long[table.getNumberOfRecords()][];
		int recordIndex = 0;
		
		while (iter.hasNext()) {
			IRecord record = iter.next();
			// Preparing a map of timestamp to index of sampletimes
			Map<Long, Integer> sampleTimeToIndex = getSampleTimeToIndexMap(record);
			
			long[] sampleTimes = new long[record.getSampleTimes().length];
			double[] nPointAverageVals = new double[sampleTimes.length];

			IRecord previousTableRec = null;
			Map<Long, Integer> previousSampleTimeToIndex = null;
			int index = 0;
			double measureTotal;
			Calendar instance = Utility.newCalendar();
			for (long sampleTime : record.getSampleTimes()) {
				sampleTimes[index] = sampleTime;
				measureTotal = 0D;
				int foundPoints = 0;
				long previousTime = sampleTime;
				// Walks back N steps from the current sample time. Example: with N=3, gap 300,
				// sample time 1200 and request start 900, if the steps land on 900, 600 and 300,
				// then 900 is read from this record while 600 and 300 come from the earlier table.
				for (int pointIndex = 1; pointIndex < previousNPointsNumber + 1; pointIndex++) {
					previousTime = Utility.getPreviousTimeForGranularity(previousTime, sampleTimesGap, instance);
					if (previousTime < request.getStartTime() && previousTable != null) {
						// The matching earlier record and its time index are looked up lazily on
						// the first out-of-window step. When no record matches, the lookup is
						// repeated on later steps and adds nothing.
						if (previousSampleTimeToIndex == null) {
							previousTableRec = previousTable.getRecord(record.getDimensionValues());
							if (previousTableRec != null) {
								previousSampleTimeToIndex = getSampleTimeToIndexMap(previousTableRec);
							}
						}
						if (previousTableRec != null) {
							Integer sampleTimeIndex = previousSampleTimeToIndex.get(previousTime);
							if (sampleTimeIndex != null) {
								measureTotal += previousTableRec.getMeasureValue(prevTableSrcIndex, sampleTimeIndex);
								foundPoints++;
							}
						}
					} else {
						Integer sampleTimeIndex = sampleTimeToIndex.get(previousTime);
						if (sampleTimeIndex != null) {
							measureTotal += record.getMeasureValue(srcIndex, sampleTimeIndex);
							foundPoints++;
						}
					}
				}
				// Divides by the points actually found, not by N, so gaps shorten the average:
				// finding only the values 10 and 20 out of 3 slots gives 15.
				if (foundPoints > 0) {
					nPointAverageVals[index] = measureTotal / foundPoints;
				} else {
					nPointAverageVals[index] = (double) MeasureConstants.UNKNOWN_MEASURE.getValue();
				}
				index++;
			}
			dstMeasures[recordIndex] = nPointAverageVals;
			dstSampleTimes[recordIndex] = sampleTimes;
			recordIndex++;
		}
		ArrayList<IMeasure> dstMeasureNames =new ArrayList<IMeasure>();
		dstMeasureNames.add(getOutputMeasure());
		response.setTable(table.createCopyTable(dstSampleTimes, dstMeasures,dstMeasureNames,null));
	}

	
	/**
	 * Maps each sample time to its position in the record's series so a time can be turned into a
	 * value index; a repeated time keeps its last position.
	 */
	private Map<Long, Integer> getSampleTimeToIndexMap(IRecord record) {
		Map<Long, Integer> sampleTimeToIndex = new HashMap<Long, Integer>();
		int index = 0;
		for (long sampleTime : record.getSampleTimes()) {
			sampleTimeToIndex.put(sampleTime, index++);
		}
		return sampleTimeToIndex;
	}
	
	protected IndexedTable getCompressedTimeSeries(IRequest request, IMeasure basicMeasure, IndexedTable iTable) {
		CompressedRateProcessor compressor = new CompressedRateProcessor();
		IAggregationPolicy instance = getAggregationPolicy(request);
		iTable = compressor.getCompressedAverageTimeSeries(iTable, instance, basicMeasure, getDependentMeasure());
		return iTable;
	}
	
	private IAggregationPolicy getAggregationPolicy(IRequest request) {
		
		IAggregationPolicy instance = null;
		
		try {
			if (aggregationPolicyKey == null) {
				// Two constructor shapes are supported. Without a policy key, the policy class
				// must take the request's data type, start, end and granularity; with one, it must
				// take a single TimeGranularity. Any reflective failure becomes an
				// IllegalStateException.
				instance = (IAggregationPolicy) aggregationPolicyClass.getConstructor(RequestDataType.class, Integer.class, Integer.class, TimeGranularity.class).newInstance(request.getRequestDataType(), request.getStartTime(), request.getEndTime(), request.getTimeGranularity());
			} else {
				TimeGranularity aggregationTimeGranularity = getAggregationGranularity(request);
				instance = (IAggregationPolicy) aggregationPolicyClass.getConstructor(TimeGranularity.class).newInstance(aggregationTimeGranularity);
			}
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
		return instance;
	}
	
	private TimeGranularity getAggregationGranularity(IRequest request) {
		// The parameter's string form must parse as a long granularity, otherwise a
		// NumberFormatException propagates.
		Long granularity = Long.parseLong(request.getParameter(aggregationPolicyKey).toString());
		TimeGranularity timeGranualrity = TimeGranularity.getTimeGranularity(granularity);
		return timeGranualrity;
	}

	

	/**
	 * Clamps the start to the first persisted bin time for this granularity and the default bin
	 * source: a required start of 1000 with the first bin at 1500 gives 1500.
	 */
	private int getValidStartTime(int startTime, TimeGranularity timeGranularity) {
		int firstBinTime = (int) Controller.getInstance().getFirstBinPersistedTime(timeGranularity.getName(),
				BinSource.getDefault().name());
		if (firstBinTime > startTime) {
			startTime = firstBinTime;
		}
		return startTime;
	}
	
	protected int getPreviousNPointsNumber(IRequest request) {
		return Integer.parseInt(request.getParameter(timeSeriesAveragingDivisorParamKey_).toString());
	}

	@Override
	public Collection<IRequest> getDependentDataRequest(IRequest request, IMeasureProcessorMap measureProcessorMap) {
		IRequest newRequest = null;
		if (request.getRequestDataType().equals(RequestDataType.TimeSeries)) {
			// The earlier window ends where the request starts and reaches back N output steps of
			// the aggregation policy: start 10000, step 300 and N 4 give 8800, which is then
			// clamped to persisted data.
			int endTime = request.getStartTime();
			// Assuming that the interval of the last n elements is of the
			// IAggregationPolicy.
			int requiredStartTime = endTime
					- (int) this.getAggregationPolicy(request).getOutputTimeGran().getGranularity()
					* this.getPreviousNPointsNumber(request);
			int validStartTime = this.getValidStartTime(requiredStartTime, request.getOutputTimeGranularity());
			newRequest = request.createCopyRequest(request.getDimensions(), request.getCubeContextDimensions(),
					Lists.newArrayList(this.dependentMeasure_), request.getFilterRequest(), validStartTime, endTime,
					request.getDistributionKeys(), request.getBinSource());
		}
		// For non-time-series requests the returned list holds a single null entry.
		return Lists.newArrayList(newRequest);
	}

	
	@Override
	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList(getDependentMeasure());
	}

	public IMeasure getOutputMeasure() {
		return outputMeasure_;
	}
	
	public IMeasure getDependentMeasure() {
		return dependentMeasure_;
	}

	public IMeasure getPreviousNPointsBasicMeasure() {
		return previousNPointsBasicMeasure_;
	}

	public ICubeManager getCubeManager() {
		return cubeManager_;
	}
	
}
