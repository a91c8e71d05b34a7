/*
 * Base for the aggregate views. It maps each group key to an aggregated value of type T in a
 * concurrent map that several Transformer threads fill at once. The constructor copies the cube's
 * output measures and dimensions into lists. Subclasses use those lists to build keys and to index
 * their value arrays, and getAggregate exposes the map once the transform tasks finish.
 */
package com.welmerix.rubix.transform;

import com.google.common.collect.Lists;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Group aggregated data structure for keeping concurrent hash map between dimension as key and aggregated
 * values as <T>.
 * 
 *
 * @param <T>
 */
public abstract class GroupByAggregatedData<T> implements AggregatedData {

	/**
	 * Keys come from record.getDimensionValues(dimensions), and ConcurrentHashMap compares them
	 * with equals and hashCode. Two records fall in the same group exactly when their key
	 * collections are equal.
	 */
	protected ConcurrentHashMap<Collection<Integer>, T> cacheReadyData_;
	protected ICube entity_;
	protected ArrayList<IMeasure> measures;
	protected ArrayList<IDimension> dimensions ;

	public GroupByAggregatedData(ICube entity) {
		cacheReadyData_ = new ConcurrentHashMap<Collection<Integer>, T>();
		entity_ = entity;
		// Position i in measures matches slot i of every value array the subclasses store.
		measures = Lists.newArrayList(entity_.getOutputMeasures());
		dimensions =  Lists.newArrayList(entity_.getOutputDimensions());
	}

	@Override
	public Object getAggregate() {
		return cacheReadyData_;
	}

	/**
	 * Aggregate views never fill the timeseries view, so callers must pick the getter that matches
	 * the table type.
	 */
	@Override
	public Object getTimeseries() {
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("GroupByAggregatedData").append(" ");
		sb.append("cacheReadyData_").append(" ").append("size").append(", ").append(cacheReadyData_.size());
		sb.append(", ").append("cube").append(entity_);
		sb.append(", ").append("measures").append(measures);
		sb.append(", ").append("dimensions").append(dimensions);
		sb.append("]");
		return sb.toString();
	}
}
