/*
 * Turns the keys held in a binary dependent measure into values of a dimension, adding one
 * response record per key per dependent record. For each dependent record, it takes a ByteBuffer:
 * either the aggregate value or, for time series, the horizontal combination of all per-sample
 * buffers. It lists that buffer's keys with getAllPairs and builds a dimension-value list by
 * copying the record's dimensions and setting the compressed dimension to the key. It then finds
 * or creates a response record with those values. For time series, the record keeps only the
 * sample times whose buffer contains the key.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.welmerix.rubix.cds.AbstractMetaTable;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompressedDimensionProcessor extends AbstractMeasureProcessor {

	IMeasure dependentMeasures;
	IDimension dimensionName;
	
	public CompressedDimensionProcessor(IMeasure depMeasure, IDimension dimension) {
		dependentMeasures = depMeasure;
		this.dimensionName = dimension;
	}

	// Expands every key held in the dependent binary measure into a record with that key as the dimension value
	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentData) {
		IRecord itr = dependentData.iterator(0, dependentData.getNumberOfRecords());
		IndexedTable data = response.getTable();
		// Maps each response dimension to its column so that values can be placed by position
		// regardless of the dependent table's dimension order.
		Map<IDimension, Integer> dimensionToIndexMapping = new HashMap<IDimension, Integer>();
		for (IDimension dimension : data.getDimensions()) {
			dimensionToIndexMapping.put(dimension, data
					.getIndexForDimension(dimension));
		}
		Collection<IDimension> depenDimensions = dependentData.getDimensions();
		while (itr.hasNext()) {
			IRecord record = itr.next();
			ByteBuffer measureValue = null;
			List<ByteBuffer> arrayListDup = null;
			if(request.getRequestDataType().isAggregate()) {
				measureValue = (ByteBuffer) record.getBitArrayAggrMeasureValue(record
						.getIndexForMeasure(dependentMeasures));
			} else {
				final ByteBuffer[] bitArrayMeasureValues = record.getBitArrayMeasureValues(record.getIndexForMeasure(dependentMeasures));
				// A list view that hands computeAllHorizontal the underlying java.nio buffers
				// through get and size without copying them.
				List<java.nio.ByteBuffer> arrayList = new ArrayList<java.nio.ByteBuffer>() {

					@Override
					public java.nio.ByteBuffer get(int index) {
						return bitArrayMeasureValues[index].getJavaByteBuffer();
					}

					@Override
					public int size() {
						return bitArrayMeasureValues.length;
					}
				};
				// The wrapper buffers are kept so that each sample can be checked for a key below.
				arrayListDup = Arrays.asList(bitArrayMeasureValues);
				measureValue = (ByteBuffer) dependentMeasures.getBinaryFunction().computeAllHorizontal(arrayList, null, null, null);
			}
			// Only the keys are used; the Float values returned with them are ignored.
			Map<Integer, Float> keys = dependentMeasures.getBinaryFunction().getAllPairs(measureValue);
			Iterator<Integer> iterator = keys.keySet().iterator();
			while (iterator.hasNext()) {
				final Integer compressedDimensionValue = iterator.next();
				// Prefilled with 0..n-1 so that set by index works; a slot not covered by a
				// dependent dimension or the compressed dimension keeps its position number.
				List<Integer> dimensionValues = new ArrayList<Integer>(dimensionToIndexMapping.size());
				for(int i=0; i<dimensionToIndexMapping.size(); ++i) {
					dimensionValues.add(i);
				}
				for (IDimension dimension : depenDimensions) {
					dimensionValues.set( dimensionToIndexMapping.get(dimension), record.getDimensionValue(dimension) );
				}
				// Set after the copy loop, so the key overrides any value the dependent record had
				// for this dimension.
				dimensionValues.set(dimensionToIndexMapping.get(dimensionName), compressedDimensionValue);
				if(request.getRequestDataType().isAggregate()) {
					// Aggregate records get dimension values only, with null sample times.
					data.getOrCreateRecord(((AbstractMetaTable)data.getTable()).new EmptyAggrRecord(0, 0, dimensionValues, null));
				} else {
					long[] sampleTimes = record.getSampleTimes();
					List<Long> finalSampleTimes = new ArrayList<Long>();
					for(int i=0; i<sampleTimes.length; ++i) {
						// A sample is kept only where the lookup of this key is nonzero: times
						// [t1,t2,t3] with the key present at t1 and t3 give [t1,t3].
						if(dependentMeasures.getBinaryFunction().lookup(arrayListDup.get(i), compressedDimensionValue) != 0) {
							finalSampleTimes.add(sampleTimes[i]);
						}
					}
					data.getOrCreateRecord(((AbstractMetaTable)data.getTable()).new EmptyAggrRecord(0, 0, dimensionValues, Longs.toArray(finalSampleTimes)));
				}
			}
			
		}
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		return (List<IMeasure>) Lists.newArrayList((IMeasure)dependentMeasures);
	}

}
