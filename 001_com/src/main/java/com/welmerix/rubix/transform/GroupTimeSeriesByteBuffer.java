/*
 * Builds the ByteBuffer timeseries view. For each record it reads the measure buffers of every
 * sample and merges them, per sample time, into the stored buffers of the record's dimension group
 * with each measure's binary function.
 */
package com.welmerix.rubix.transform;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GroupTimeSeriesByteBuffer extends GroupByTimeseriesData<ByteBuffer[]>{

	public GroupTimeSeriesByteBuffer(ICube entity) {
		super(entity);
	}

	@Override
	protected ByteBuffer[] getMeasuresBySampleTime(IRecord rec, int i) {
		// The array has one slot per output measure, filled from the record's buffers at sample i.
		ByteBuffer[] values = new ByteBuffer[measures.size()];
		for(int j = 0;j <measures.size();++j) {
			values[j] = rec.getBitArrayMeasureValue(measures.get(j), i);
		}
		return values;
	}

	@Override
	public void add(IRecord rec) {
		
		Collection<Integer> keys = rec.getDimensionValues(dimensions);
		ConcurrentHashMap<Long, ByteBuffer[]>  oldAggValues = cacheReadyData_.get(keys);
		if(oldAggValues == null) {
			// putIfAbsent then get means every thread ends up with the same inner map for a newly
			// seen key.
			cacheReadyData_.putIfAbsent(keys, new ConcurrentHashMap<Long, ByteBuffer[]>());
			oldAggValues = cacheReadyData_.get(keys);
		}
		
		Map<Long, ByteBuffer[]> newRecordTimeValue = getTimeSeriesMeasures(rec);
		Set<Entry<Long, ByteBuffer[]>> newRecordTimeValueSet = newRecordTimeValue.entrySet();

			
		for(Entry<Long, ByteBuffer[]> entry : newRecordTimeValueSet) {
			Long key = entry.getKey();
			ByteBuffer[] newMeasures  = entry.getValue();
			// The containsKey check only avoids building buffers needlessly. putIfAbsent still
			// decides the winner if two threads insert at once, and the following get reads that
			// winner.
			if(!oldAggValues.containsKey(key)) {
				oldAggValues.putIfAbsent(key, Utility.createInitialisedByteBuffer(measures));
			}
			ByteBuffer[] oldAggValuesBySampleTime = oldAggValues.get(key);
			// Locking one sample time's array serialises merges of that slot without blocking
			// other times or groups.
			synchronized(oldAggValuesBySampleTime) {
				for(int i = 0;i < oldAggValuesBySampleTime.length;++i) {
					oldAggValuesBySampleTime[i] = measures.get(i).getBinaryFunction()
							.computeVertical(oldAggValuesBySampleTime[i], newMeasures[i], null);
				}
			}
		}

	}

}
