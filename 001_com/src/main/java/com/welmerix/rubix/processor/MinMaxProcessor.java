package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.ReqParamKey;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful for finding the minimum or the maximum value of the time series of a measure.
 * 
 * 
 *         If there is a corresponding basic measure which needs to be copied to the complex measure based on which timeSeriesMeasure has max value, then this measure needs
 *         to be passed in the constructor. For example if outputMeasure is MAX(TotalBytes) then we want UtilBytes to be peak Utilised bytes based on which TotalBytes
 *         series achieves its peak.
 */
public abstract class MinMaxProcessor extends AbstractMeasureProcessor {
	private static Logger logger = LoggerFactory.getLogger(MinMaxProcessor.class);
	protected IMeasure outputMeasure;

	protected IMeasure dependentMeasure;

	protected IMeasure relatedMeasure;

	protected Class aggregationPolicyClass;
	
	private IMeasure relatedDependentMeasure;

	private TimeGranularity timeGranularity;
	/**
	 * @param dependentMeasure
	 * @param outputMeasure
	 * @param relatedMeasure
	 * @param relatedDependentMeasure
	 *            Corresponding measure in the dependentData whose associated value with measure would need to be
	 *            populated in the final response data. For example if outputMeasure is MAX(TotalBytes) then we want
	 *            UtilBytes to be peak Utilised bytes based on which TotalBytes series achieves its peak.
	 */
	public MinMaxProcessor(IMeasure dependentMeasure, IMeasure outputMeasure, IMeasure relatedMeasure, IMeasure relatedDependentMeasure) {
		this.dependentMeasure = dependentMeasure;
		this.outputMeasure = outputMeasure;
		this.relatedMeasure = relatedMeasure;
		this.relatedDependentMeasure = relatedDependentMeasure;
		this.timeGranularity = null;
	}
	
	
	public MinMaxProcessor(IMeasure dependentMeasure, IMeasure outputMeasure, IMeasure relatedMeasure, IMeasure relatedDependentMeasure, TimeGranularity timeGranularity) {
		this.dependentMeasure = dependentMeasure;
		this.outputMeasure = outputMeasure;
		this.relatedMeasure = relatedMeasure;
		this.relatedDependentMeasure = relatedDependentMeasure;
		this.timeGranularity = timeGranularity;
	}

	/**
	 * For each response row, finds the point where dependentMeasure is extreme in the same key's
	 * series in dependentData and writes that value to outputMeasure. When relatedMeasure was
	 * requested, it also copies relatedDependentMeasure at that same point.
	 */
	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentData) {
		HashSet<IMeasure> allMeasuresSet = new HashSet<IMeasure>();
		allMeasuresSet.addAll(request.getMeasures());
		
		List<IMeasure> depMeasures = new ArrayList<IMeasure>(allMeasuresSet);
		IndexedTable iTable = response.getTable();

		int srcIndex = dependentData.getIndexForMeasure(dependentMeasure);
		// -1 means relatedMeasure was not requested, so its column is left untouched.
		Integer relatedMesIndex = -1;
		if(relatedMeasure != null && request.getMeasures().contains(relatedMeasure))
			relatedMesIndex = iTable.getIndexForMeasure(relatedMeasure);
		boolean newTable = false;

		Integer dstIndex = iTable.getIndexForMeasure(outputMeasure);
		

		IRecord iter = iTable.iterator(0, iTable.getNumberOfRecords());
		// Time stamps required for current request
		List<Long> allTimeStamps = Utility.getAllIntervals(dependentData.getStartTime(), dependentData.getEndTime(), dependentData.getDataTimeGranularity().getGranularity());
		Set<Long> allTimeStampSet = new HashSet<Long>(allTimeStamps);
		Collection<IDimension> srcDims = dependentData.getDimensions();
		while (iter.hasNext()) {
			IRecord irecord = iter.next();
			// Time series corresponding to a particular key.
			Collection<Integer> dimKey = new ArrayList<Integer>(srcDims.size());
			for (IDimension dim : srcDims) {
				dimKey.add(irecord.getDimensionValue(dim));
			}
			IRecord peakDataRecord = dependentData.getRecord(dimKey);
			// Rows with no matching series or no samples get 0 for the output and the related
			// measure.
			double extMeasure = 0.0;
			double relatedMeasure = 0.0;
			if (peakDataRecord != null && !Utility.isNullOrEmpty(peakDataRecord.getSampleTimes())) {
				// Measure corresponding to which related measure will be
				// copied. Ex. Utilized
				int extMeasureIndex = getExtremeIndex(peakDataRecord, srcIndex, allTimeStampSet);
				extMeasure = getExtremeMeasureValue(peakDataRecord, srcIndex, extMeasureIndex);
				// Corresponding measure to be populated in response data.
				// Ex. Utilized
				if (relatedMesIndex != -1)
					relatedMeasure = getExtremeRelatedMeasureValue(peakDataRecord, extMeasureIndex, allTimeStamps);

			}
			irecord.setMeasureValue( dstIndex, extMeasure);

			if (relatedMesIndex != -1) {
				irecord.setMeasureValue(relatedMesIndex, relatedMeasure);
			}
		}

		if (newTable)
			iTable.generateDimensionalKey();
	}


	/**
	 * Must return one of its two arguments; getExtremeIndex notices a new extreme only when the
	 * result differs from the running value.
	 */
	public abstract double getExtreme(double measure1, double measure2) ;

	protected int getExtremeIndex(IRecord record, int srcIndex, Set<Long> allTimeStampSet) {
		double[] srcMeasure = record.getMeasureValues(srcIndex);
		return getExtremeIndex(srcMeasure);
	}

	/**
	 * Returns the first position of the extreme, because ties do not move the index. For a max
	 * policy, {3, 7, 7} gives 1. The array must not be empty, since element 0 seeds the search.
	 */
	public int getExtremeIndex(double[] srcMeasure) {
		int extremeIndex = 0;
		double peakMeasure = srcMeasure[0];
		for(int i = 0; i < srcMeasure.length; i++) {
			double extremeVal = getExtreme(peakMeasure, srcMeasure[i]);
			if(peakMeasure != extremeVal) {
				extremeIndex = i;
				peakMeasure = extremeVal;
			}
		}
		return extremeIndex;
	}

	protected double getExtremeMeasureValue(IRecord peakDataRecord, int srcIndex, int extMeasureIndex) {
		return peakDataRecord.getMeasureValues(srcIndex)[extMeasureIndex];
	}

	/**
	 * Reads the related measure at the same sample position as the extreme, so both measures must
	 * share one sample layout.
	 */
	protected double getExtremeRelatedMeasureValue(IRecord peakDataRecord, int extMeasureIndex, List<Long> allTimeStamps) {
		return (double) peakDataRecord.getMeasureValue(relatedDependentMeasure, extMeasureIndex);
	}


	protected abstract RequestDataType getDependentDataRequestType(IRequest request, ICube cube);

	@Override
	public Collection<IRequest> getDependentDataRequest(IRequest request, IMeasureProcessorMap measureProcessorMap) {
		RequestDataType dependentDataReqType = RequestDataType.TimeSeries;
		TimeGranularity outputTimeGran =  null;
		Request req = new Request(request);
		req.addToParamerterMap(ReqParamKey.AGGREGATION_POLICY_PEAK, "Peak");
		List<IMeasure> reqMeasures = Lists.newArrayList(dependentMeasure);
		if(relatedMeasure != null && relatedDependentMeasure != null)
			reqMeasures.add(relatedDependentMeasure);
		if(timeGranularity!=null)
			req.setTimeGranularity(timeGranularity);
		req.setMeasures(reqMeasures);
		req.setRequestDataType(dependentDataReqType);
		req.setOutputTimeGranularity(outputTimeGran);

		List<IRequest> reqList = new ArrayList<IRequest>();
		reqList.add(req);
		return reqList;
	}

	/**
	 * Nothing is read from the response table's own measures; input arrives through
	 * getDependentDataRequest.
	 */
	@Override
	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList();

	}
}
