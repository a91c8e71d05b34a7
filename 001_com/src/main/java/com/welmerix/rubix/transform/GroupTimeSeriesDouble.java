/*
 * Builds the double timeseries view. For each record it reads the measure values of every sample.
 * For each sample time it merges them into the stored array for the record's dimension group with
 * each measure's aggregation function. New sample-time slots start from each measure's init value.
 */
package com.welmerix.rubix.transform;

import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GroupTimeSeriesDouble extends GroupByTimeseriesData<double[]> {

	/* default double[] of size measure size*/
	private double[] defaultMeasureValues;

	public GroupTimeSeriesDouble(ICube entity) {
		super(entity);
		// Computed once and copied into each new sample-time slot, so slots never share arrays.
		defaultMeasureValues = new double[measures.size()];
		for(int i =0;i < defaultMeasureValues.length;++i) {
			defaultMeasureValues[i] = measures.get(i).getAggregationFunction().init();
		}
	}

	@Override
	protected double[] getMeasuresBySampleTime(IRecord rec, int i) {
		double[] values = new double[measures.size()];
		// The loop bound equals measures.size(), since defaultMeasureValues was sized from that
		// list.
		for(int j = 0;j <defaultMeasureValues.length;++j) {
			values[j] = rec.getMeasureValue(measures.get(j), i);
		}
		return values;
	}

	@Override
	public void add(IRecord rec) {

		Collection<Integer> keys = rec.getDimensionValues(dimensions);
		ConcurrentHashMap<Long, double[]>  oldAggValues = cacheReadyData_.get(keys);
		if(oldAggValues == null) {
			cacheReadyData_.putIfAbsent(keys, new ConcurrentHashMap<Long, double[]>());
			oldAggValues = cacheReadyData_.get(keys);
		}

		Map<Long, double[]> newRecordTimeValue = getTimeSeriesMeasures(rec);
		Set<Entry<Long, double[]>> newRecordTimeValueSet = newRecordTimeValue.entrySet();


		for(Entry<Long, double[]> entry : newRecordTimeValueSet) {
			Long key = entry.getKey();
			double[] newMeasures  = entry.getValue();
			if(!oldAggValues.containsKey(key)) {
				// containsKey only skips building the copy. putIfAbsent still settles concurrent
				// inserts for the same time, and the get below reads the winning array.
				oldAggValues.putIfAbsent(key, Arrays.copyOf(defaultMeasureValues, defaultMeasureValues.length));
			}
			double[] oldAggValuesBySampleTime = oldAggValues.get(key);
			synchronized(oldAggValuesBySampleTime) {
				for(int i = 0;i < oldAggValuesBySampleTime.length;++i) {
					// A new AggregationContext, marked as a vertical merge with this group's keys
					// and dimensions, is built for every measure of every sample.
					oldAggValuesBySampleTime[i] = measures.get(i).getAggregationFunction()
							.compute(oldAggValuesBySampleTime[i], newMeasures[i], 
									new AggregationContext(keys, dimensions, DataMergeType.VERTICAL));

				}
			}
		}
	}


}
