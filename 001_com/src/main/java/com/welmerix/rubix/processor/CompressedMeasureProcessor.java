/*
 * Expands a compressed vector measure into ordinary rows. For each record of the dependent data it
 * reads the dependent measure's buffer and asks that measure's binary function for every (key,
 * value) pair. Each pair goes into a response-table row whose dimensions copy the source record
 * plus one extra dimension set to the pair's key. Aggregate requests take one buffer per record
 * and cast the response table to AggrTableImpl. Other requests merge the record's per-time
 * buffers, cast to TimeseriesTableImpl and fill each matching sample time. Values are folded in
 * with the output measure's aggregation function, so pairs landing on the same row accumulate.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cds.AbstractMetaTable;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.TimeseriesTableImpl;
import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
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
import java.util.Map.Entry;

/**
 * This Measure Processor does a generic job of compressing a vector and
 * generating more rows depending upon the vector size. It contains a measure
 * denoting the vector and another measure denoting what is the result of the
 * compressed vector.
 *
 */
public class CompressedMeasureProcessor extends AbstractMeasureProcessor {

	/**
	 * Measure holding the compressed vector read from the dependent data; its binary function
	 * decodes the buffers.
	 */
	IMeasure dependentMeasures;
	/**
	 * Measure in the response table that receives each decoded value.
	 */
	IMeasure measure;
	
	public CompressedMeasureProcessor(IMeasure dependentMeasures, IMeasure measure) {
		this.dependentMeasures = dependentMeasures;
		this.measure = measure;
	}

	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentData) {
		IRecord itr = dependentData.iterator(0, dependentData.getNumberOfRecords());
		IndexedTable table = response.getTable();
 		// Position of each response-table dimension, used to place values in the dimension-value
 		// list handed to EmptyAggrRecord.
 		Map<IDimension, Integer> dimensionToIndexMapping = new HashMap<IDimension, Integer>(); 
		for(IDimension dimension : table.getDimensions()) {
			dimensionToIndexMapping.put(dimension, table.getIndexForDimension(dimension));
		}
		// Response dimensions absent from the dependent data; only the first one returned by its
		// iterator receives the decoded key.
		Collection<IDimension> dimensions = new ArrayList<IDimension>(table.getDimensions());
		dimensions.removeAll(dependentData.getDimensions());
		
		Collection<IDimension> depenDimensions = dependentData.getDimensions();
		while(itr.hasNext()) {
 			IRecord record = itr. next();
 			
 			if (request.getRequestDataType().isAggregate()) {
 				ByteBuffer measureValue = record.getBitArrayAggrMeasureValue(record.getIndexForMeasure(dependentMeasures));
 				Map<Integer, Float> keys = dependentMeasures.getBinaryFunction().getAllPairs(measureValue);
 				
 				Iterator<Entry<Integer, Float>> iterator = keys.entrySet().iterator();
 				while(iterator.hasNext()) {
 					Entry<Integer, Float> compressedDimensionValue = iterator.next();
	 				// Filled with 0..n-1 as placeholders so set() can address every index; slots
	 				// not overwritten below keep their position number as value.
	 				List<Integer> dimensionValues = new ArrayList<Integer>(dimensionToIndexMapping.size());
	 				for(int i =0; i< dimensionToIndexMapping.size(); i++)
	 					dimensionValues.add(i);
 					for(IDimension dimension : depenDimensions) {
 						dimensionValues.set(dimensionToIndexMapping.get(dimension), record.getDimensionValue(dimension));
 					}
 					
 					// When the response table adds no dimension, every pair of a record maps to
 					// the same row and their values are combined into it.
 					if(dimensions.size() != 0)
 						dimensionValues.set(dimensionToIndexMapping.get(dimensions.iterator().next()), compressedDimensionValue.getKey());
 	 				AggrTableImpl tableImpl = (AggrTableImpl) table.getTable();
 	 				AbstractMetaTable.EmptyAggrRecord emptyRecord = tableImpl.new EmptyAggrRecord(0, 0, dimensionValues, null);
 	 				// Returns the existing row for these dimension values or a new one, so the
 	 				// compute call below merges into whatever earlier pairs or records left there.
 	 				IRecord record2 = table.getOrCreateRecord(emptyRecord);
 	 				Integer indexForMeasure = table.getIndexForMeasure(measure);
 	 				record2.setMeasureValue(indexForMeasure.intValue(),  measure.getAggregationFunction().compute(
 	 						record2.getAggrMeasureValue(indexForMeasure.intValue()), 
 	 						compressedDimensionValue.getValue(),
 	 						new AggregationContext(dimensionValues, table.getDimensions(),DataMergeType.VERTICAL)
	 				));
 				}
 			} else {
 				ByteBuffer[] bitArrayMeasureValues = record.getBitArrayMeasureValues(record.getIndexForMeasure(dependentMeasures));
 				// The list overrides only get and size, reading the cds buffers from the array as
 				// java.nio buffers without copying them into the list.
 				ArrayList<java.nio.ByteBuffer> arrayList = new ArrayList<java.nio.ByteBuffer>() {
 					private static final long serialVersionUID = -3938080522767590696L;

 					@Override
 					public java.nio.ByteBuffer get(int index) {
 						return bitArrayMeasureValues[index].getJavaByteBuffer();
 					}
 					
 					@Override
 					public int size() {
 						return bitArrayMeasureValues.length;
 					}
 				};
 				// Combines the record's per-time buffers into one, so keys are collected once per
 				// record rather than once per sample time.
 				ByteBuffer measureValue = dependentMeasures.getBinaryFunction().computeAllHorizontal(
 						arrayList, null, null, null);
 				Map<Integer, Float> allPairs = dependentMeasures.getBinaryFunction().getAllPairs(measureValue);
 				
 				// Built once per record and reused for every pair; each pass overwrites the
 				// dependent dimensions and the extra dimension slot.
 				List<Integer> dimensionValues = new ArrayList<Integer>(dimensionToIndexMapping.size());
 				for(int i =0; i< dimensionToIndexMapping.size(); i++)
 					dimensionValues.add(i);
 				for(Entry<Integer, Float> keys : allPairs.entrySet()) {
 					Entry<Integer, Float> compressedDimensionValue = keys;
 					for(IDimension dimension : depenDimensions) {
 						dimensionValues.set(dimensionToIndexMapping.get(dimension), record.getDimensionValue(dimension));
 					}
 					
 					if(dimensions.size() != 0)
 						dimensionValues.set(dimensionToIndexMapping.get(dimensions.iterator().next()), compressedDimensionValue.getKey());
 					
 					TimeseriesTableImpl tableImpl = (TimeseriesTableImpl) table.getTable();
 					AbstractMetaTable.EmptyAggrRecord emptyRecord = tableImpl.new EmptyAggrRecord(0, 0, dimensionValues, record .getSampleTimes());
 					IRecord record2 = table.getOrCreateRecord(emptyRecord);
 					int i = 0;
 					for (Long sampleTime : record2.getSampleTimes()) {
 						// Maps the target row's time back to the source record; binarySearch needs
 						// the source times sorted, and a time missing from the source (negative
 						// result) is skipped while i still advances to stay aligned with record2's
 						// times.
 						int indexAtTimeStamp = Arrays.binarySearch(record.getSampleTimes(), sampleTime);
 						if (indexAtTimeStamp >= 0){
 							// The value for this key is looked up in that time's own buffer rather
 							// than the merged one, so each sample keeps its per-time value.
 							record2.setMeasureValue(record2.getIndexForMeasure(measure), i, measure.getAggregationFunction().compute(record2.getMeasureValue(measure, i),
 									dependentMeasures.getBinaryFunction().lookup(record.getBitArrayMeasureValue(dependentMeasures, indexAtTimeStamp), compressedDimensionValue.getKey()), new AggregationContext(dimensionValues, table.getDimensions(), DataMergeType.VERTICAL)
 									));
 						}
 						i++;
 					}
 				}
 			}
 		}
	}
	
	@Override
	public List<IMeasure> getDependentMeasures() {
		// The compressed vector measure is the only dependency.
		return Lists.newArrayList(dependentMeasures);
	}
}
