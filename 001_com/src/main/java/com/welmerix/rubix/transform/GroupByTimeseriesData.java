/*
 * Base for the timeseries views. It maps each dimension-value key to an inner concurrent map from
 * sample time to a value of type T. Subclasses give getMeasuresBySampleTime for a single sample
 * index. getTimeSeriesMeasures gathers every sample of a record through it, and the subclass add
 * merges that result into the nested maps. getTimeseries exposes the outer map, while getAggregate
 * always returns null.
 */
package com.welmerix.rubix.transform;

import com.google.common.collect.Lists;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Group by timeseries data structure for keeping concurrent hash map between dimension and sample time as key
 * and timeseries  value as <T>.
 * 
 *
 * @param <T>
 */

public abstract class GroupByTimeseriesData<T> implements AggregatedData {

	/**
	 * Both map levels are concurrent so that Transformer threads can create groups and sample-time
	 * entries at the same time.
	 */
	protected ConcurrentHashMap<Collection<Integer>, ConcurrentHashMap<Long, T>> cacheReadyData_;
	protected ICube entity_;
	protected ArrayList<IMeasure> measures;
	protected ArrayList<IDimension> dimensions ;

	public GroupByTimeseriesData(ICube entity) {
		cacheReadyData_ = new ConcurrentHashMap<Collection<Integer>, ConcurrentHashMap<Long, T>>();
		entity_ = entity;
		measures = Lists.newArrayList(entity_.getOutputMeasures());
		dimensions = Lists.newArrayList(entity_.getOutputDimensions());
	}

	@Override
	public Object getTimeseries() {
		return cacheReadyData_;
	}

	@Override
	public Object getAggregate() {
		return null;
	}

	/**
	 * Builds a plain map keyed by sample time, with one entry per sample index. For example,
	 * samples at times 100, 200 and 100 yield only two entries, because the later value for time
	 * 100 replaces the earlier one.
	 */
	protected Map<Long, T> getTimeSeriesMeasures(IRecord record) {
		Map<Long, T> values = new HashMap<Long, T>(record.getNumberOfSamples());
		for(int i = 0;i < record.getNumberOfSamples();++i) {
			values.put(record.getSampleTime(i), getMeasuresBySampleTime(record, i));
		}
		return values;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("GroupByTimeseriesData").append(" ");
		sb.append("cacheReadyData_").append(" ").append("size").append(", ").append(cacheReadyData_.size());
		sb.append(", ").append("cube").append(entity_);
		sb.append(", ").append("measures").append(measures);
		sb.append(", ").append("dimensions").append(dimensions);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Returns the measure values of sample i, in the same order as the measures list.
	 */
	protected abstract T getMeasuresBySampleTime(IRecord record, int i);
}
