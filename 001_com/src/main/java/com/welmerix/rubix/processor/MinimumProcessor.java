/*
 * Specialises the min/max base to pick the smallest value of a measure's time series, with no
 * related measure. A record's series counts only when it covers every expected time stamp.
 * Otherwise the index -1 marks it incomplete, the reported minimum becomes 0, and a related-value
 * lookup would return the first missing time stamp instead.
 */
package com.welmerix.rubix.processor;

import com.google.common.primitives.Longs;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinimumProcessor extends MinMaxProcessor {

	private static Logger logger = LoggerFactory.getLogger(MinimumProcessor.class);
	
	public MinimumProcessor(IMeasure dependentMeasure, IMeasure outputMeasure) {
		super(dependentMeasure, outputMeasure, null, null);
	}
	
	@Override
	protected int getExtremeIndex(IRecord record, int srcIndex, Set<Long> allTimeStampSet) {
		// Completeness is judged against the full set of interval time stamps built by the caller.
		// A gap anywhere gives -1, which the overrides below must check before indexing.
		if(Utility.isCompleteTimeSeries(allTimeStampSet, record.getSampleTimes())) {
			return super.getExtremeIndex(record, srcIndex, allTimeStampSet);
		}
		return -1;
	}

	@Override
	public double getExtreme(double measure1, double measure2) {
		return Math.min(measure1, measure2);
	}
	
	@Override
	protected double getExtremeMeasureValue(IRecord peakDataRecord, int srcIndex, int extMeasureIndex) {
		if(extMeasureIndex == -1)
			return 0;
		return super.getExtremeMeasureValue(peakDataRecord, srcIndex, extMeasureIndex);
	}
	
	@Override
	protected double getExtremeRelatedMeasureValue(IRecord peakDataRecord, int extMeasureIndex, List<Long> allTimeStamps) {
		if(extMeasureIndex  == -1) {
			// Incomplete series: report the first missing time stamp
			Set<Long> recordTimeStamps = new HashSet<Long>(Longs.asList(peakDataRecord.getSampleTimes()));
			for(Long timeStamp : allTimeStamps) {
				if(!recordTimeStamps.contains(timeStamp))
					return timeStamp;
			}
		}
		return super.getExtremeRelatedMeasureValue(peakDataRecord, extMeasureIndex, allTimeStamps);
	}
	
	/**
	 * Needs at least one element, since the first value seeds the running minimum; for {4, 2, 7}
	 * it returns 2.
	 */
	public double getExtreme(double[] srcMeasure) {
		double minMeasure = srcMeasure[0];
		for(double aSrcMeasure : srcMeasure)
		minMeasure = Math.min(minMeasure, aSrcMeasure);
		return minMeasure;
	}


	@Override
	protected RequestDataType getDependentDataRequestType(IRequest request,
			ICube cube) {
		// Single-entity caches map to the Min data type, all others to TimeSeries.
		if(cube.getCacheType().isSingleEntity())
			return RequestDataType.Min;
		else 
			return RequestDataType.TimeSeries;
	}
}
