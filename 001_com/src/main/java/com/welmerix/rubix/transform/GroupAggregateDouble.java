/*
 * Aggregates records into one double array per distinct combination of output dimension values.
 * Each measure's aggregation function folds the record's sample-0 value into the stored value.
 * Each measure's init value seeds the running value of every new group.
 */
package com.welmerix.rubix.transform;

import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;

import java.util.Arrays;
import java.util.Collection;

public class GroupAggregateDouble extends GroupByAggregatedData<double[]>{
	
	/* default double[] of size measure size*/
	private double[] defaultMeasureValues;

	public GroupAggregateDouble(ICube entity){
		super(entity);
		// Built once and copied for each new group, so groups never share or change these seed
		// values.
		defaultMeasureValues = new double[measures.size()];
		try {
			for(int i =0;i < defaultMeasureValues.length;++i) {
				defaultMeasureValues[i] = measures.get(i).getAggregationFunction().init();
			}
		} catch(NullPointerException ne){
			throw new NullPointerException("output measures are: " + measures.toString());
		}
	}

	@Override
	public void add(IRecord rec) {
		Collection<Integer> keys = rec.getDimensionValues(dimensions);
		double[] oldAggValues = cacheReadyData_.get(keys);
		if(oldAggValues == null) {
			// The copy goes in through putIfAbsent and is read back, so concurrent adders of a new
			// key converge on a single array.
			cacheReadyData_.putIfAbsent(keys, Arrays.copyOf(defaultMeasureValues, defaultMeasureValues.length));
			oldAggValues = cacheReadyData_.get(keys);
		}
		// Per-group locking keeps read-modify-write updates from concurrent threads on the same
		// key from overwriting each other.
		synchronized(oldAggValues) {
			for(int i =0;i < oldAggValues.length;++i) {
				IMeasure measure = measures.get(i);
				oldAggValues[i] = measure.getAggregationFunction().compute(oldAggValues[i], rec.getMeasureValue(measure, 0), 
						new AggregationContext(keys, dimensions, DataMergeType.VERTICAL));
			}
		}
	}


}
