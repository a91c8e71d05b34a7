/*
 * Aggregates records into one ByteBuffer array per distinct combination of output dimension
 * values. Each record's sample-0 measure buffers are folded into the stored buffers with each
 * measure's binary function.
 */
package com.welmerix.rubix.transform;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;

import java.util.Collection;

public class GroupAggreateByteBuffer extends GroupByAggregatedData<ByteBuffer[]> {

	public GroupAggreateByteBuffer(ICube entity) {
		super(entity);
	}

	@Override
	public void add(IRecord record) {
	
		Collection<Integer> keys = record.getDimensionValues(dimensions);
		ByteBuffer[] oldAggValues = cacheReadyData_.get(keys);
		if(oldAggValues == null) {
			// putIfAbsent followed by a fresh get makes threads racing on a new key all update the
			// one array that won, so no thread's array is lost.
			cacheReadyData_.putIfAbsent(keys, Utility.createInitialisedByteBuffer(measures));
			oldAggValues = cacheReadyData_.get(keys);
		}
		// Locking the shared array serialises updates to one group while different groups proceed
		// in parallel.
		synchronized(oldAggValues) {
			for(int i =0;i < oldAggValues.length;++i) {
				IMeasure measure = measures.get(i);
				oldAggValues[i] = measure.getBinaryFunction().computeVertical(oldAggValues[i], 
						record.getBitArrayMeasureValue(measure, 0), null);
			}
		}
	}


}
