/*
 * Holds a table of time-series rows in flat, parallel lists and supports appending, merging,
 * per-row access, a CSV dump and collapsing each series to one value per measure. Row i owns the
 * dimension values dims[i*D .. i*D+D-1], the time list sampleTimes[i], and one value list per
 * measure at measures[i*M + m], or at bitArrayMeasures for byte-buffer measures. Each value list
 * lines up one-to-one with its row's sample times. init allocates only the measure list that
 * matches the measure data type. The inner record class reads and writes these lists in place for
 * the row it points at.
 */
package com.welmerix.rubix.cds;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.core.AbstractRecord;
import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

public class TimeseriesTableWrapper extends AbstractMetaTable implements TableWrapper { 

	/**
	 * Dimension values laid end to end, getNumberOfDimensions() per row, in row order. Its length
	 * divided by that count gives the row count.
	 */
	private List<Integer> dims;
	/**
	 * Holds one list per row and measure, at index row*measureCount + measure. The k-th value of
	 * each list belongs to the row's k-th sample time. It stays null when the measures are not
	 * double-typed.
	 */
	private List<List<Double>> measures;
	/**
	 * Uses the same layout as measures, but for byte-buffer measures. It stays null when the
	 * measures are double-typed.
	 */
	private List<List<ByteBuffer>> bitArrayMeasures;
	/**
	 * One sample-time list per row, indexed by row position.
	 */
	private List<List<Long>> sampleTimes;	
	private boolean isMeasureTypeDouble;	
	
	/**
	 * Takes the dimensions, measures and time range from gmf. dims starts empty here, and init
	 * allocates the other lists.
	 */
	public TimeseriesTableWrapper(long startTime, long endTime, GMsFBs gmf) {
		super(startTime, endTime, gmf);
		dims = new ArrayList<Integer>();
		init(gmf.getMeasures());
	}   

	/**
	 * Builds an empty table for the given dimensions and measures. The type of the measure list
	 * follows the data type of measureNames.
	 */
	public TimeseriesTableWrapper(Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames, TimeGranularity dataTimeGranularity, int maxNumberOfRecords, long startTime,
			long endTime) {
		super(dimensionNames, measureNames, dataTimeGranularity,
				startTime, endTime);   
		dims = new ArrayList<Integer>();		
		init(measureNames); 
	} 

	/**
	 * Only the copy helper calls this constructor, and that helper assigns dims afterwards, so
	 * dims is left unset here.
	 */
	private TimeseriesTableWrapper(Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames, TimeGranularity dataTimeGranularity,
			long startTime, long endTime ) { 
		super(dimensionNames, measureNames, dataTimeGranularity, 
				startTime, endTime);
		init(measureNames);
	}   


	/**
	 * Resets sampleTimes and allocates the measure list that matches the measure data type. It
	 * does not touch dims, so calling init again keeps the existing dimension values.
	 */
	private void init(Collection<IMeasure> measureNames){
		sampleTimes = new ArrayList<List<Long>>();  		
		isMeasureTypeDouble = Utility.isDoubleDataType(measureNames);
		if(isMeasureTypeDouble){
			measures = new ArrayList<List<Double>>(); 				
		}else{
			bitArrayMeasures = new ArrayList<List<ByteBuffer>>();				
		}
	}

	/**
	 * Each measure row becomes a fixed-size view over the caller's array. The rows are expected in
	 * row*measureCount+measure order.
	 */
	@Override
	public Table createCopyTable(long[][] sampleTimes, double[][] measures,
			Collection<IMeasure> dstMeasureNames, TimeGranularity timeGranularity) {
		TimeseriesTableWrapper copyTable = createCopyTable(sampleTimes, dstMeasureNames, timeGranularity);
		for (double[] measureRow : measures) {
			copyTable.measures.add(Doubles.asList(measureRow));
		}
		return copyTable;	
	} 

	/**
	 * Works like the double variant, but wraps each row with Arrays.asList, a fixed-size view over
	 * the caller's array.
	 */
	@Override
	public Table createCopyTable(long[][] sampleTimes,
			ByteBuffer[][] measures, Collection<IMeasure> dstMeasureNames,
			TimeGranularity timeGranularity) {
		TimeseriesTableWrapper copyTable = createCopyTable(sampleTimes, dstMeasureNames, timeGranularity);
		for (ByteBuffer[] buffers : measures) {
			copyTable.bitArrayMeasures.add(Arrays.asList(buffers));
		}
		return copyTable;
	}
	

	/**
	 * A null dstMeasureNames or timeGranularity falls back to this table's own. When sampleTimes
	 * is null, the copy shares this table's sample-time list object. The copy always shares this
	 * table's dims list, so appends through either table change the dimension values seen by both.
	 */
	private TimeseriesTableWrapper createCopyTable(long[][] sampleTimes,
			Collection<IMeasure> dstMeasureNames, TimeGranularity timeGranularity) {
		TimeseriesTableWrapper copyTable = new TimeseriesTableWrapper(this.getDimensions(),
				dstMeasureNames == null ? getMeasures() : dstMeasureNames,
				timeGranularity == null ? this.getDataTimeGranularity() : timeGranularity,
						this.startTime, this.endTime);   
		if(sampleTimes != null) { 
			for (long[] sampleTimeRow : sampleTimes) {
				copyTable.sampleTimes.add(Longs.asList(sampleTimeRow)); 
			}
		} else {
			copyTable.sampleTimes = this.sampleTimes;
		}
		copyTable.dims = this.dims;		
		return copyTable;
	}

	/**
	 * Copies every record of table onto the end of this one: dimensions by position 0..D-1, one
	 * value list per measure in getMeasures() order, then the sample times. Unlike mergeTable, a
	 * record whose tuple already exists here is not combined with it.
	 */
	@Override
	public void appendTable(Table table) {

		IRecord iter = table.iterator(0, table.getNumberOfRecords());  
		while (iter.hasNext()) {
			IRecord record = iter.next(); 

			for (int i = 0; i < getNumberOfDimensions(); i++) { 
				dims.add(record.getDimensionValue(i));
			}

			if (Utility.isDoubleDataType(getMeasures())) {  
				for (IMeasure iMeasure : getMeasures()) { 
					measures.add(Doubles.asList(record.getMeasureValues(record.getIndexForMeasure(iMeasure)))); 
				}					
			}else{ 
				for (IMeasure iMeasure : getMeasures()) { 
					bitArrayMeasures.add(Arrays.asList(record.getBitArrayMeasureValues(record.getIndexForMeasure(iMeasure)))); 
				}	
			}
			sampleTimes.add(Longs.asList(record.getSampleTimes()));												
		}
	}

	@Override 
	public void mergeTable(Table table) {
		IRecord iter = table.iterator(0, table.getNumberOfRecords());  
		// Maps each stored tuple to the offset of its first value in dims. With 2 dimensions and
		// dims [7,8,9,4], for example, it holds [7,8]->0 and [9,4]->2. The map is built once
		// before the loop, so rows appended during this call are not in it.
		Map<List<Integer>,Integer> tuplesToPosition = new HashMap<List<Integer>,Integer>();
		int noOfDims=getDimensions().size();
		for(int i=0;i<dims.size();i=i+noOfDims){
			tuplesToPosition.put(new ArrayList<Integer>(dims.subList(i, i+noOfDims)), i);
		}
		while(iter.hasNext()){

			IRecord record = iter.next();

			Integer tuplePosition;
			// With no stored dimension values, for example in a zero-dimension table, every
			// incoming record targets row 0. If no measure lists exist yet, the check below
			// appends the record instead.
			if(dims.isEmpty()){
				tuplePosition = 0;
			}else{
				tuplePosition = tuplesToPosition.get(record.getDimensionValues());
			}
			// Appends when the tuple is new or when the table has no measure lists at all.
			// CollectionUtils.isEmpty treats the unallocated null list as empty.
			if(tuplePosition == null || (CollectionUtils.isEmpty(measures) && CollectionUtils.isEmpty(bitArrayMeasures))){//case when tuplePosition is zero, should be taken care of
				for (IDimension dimension : getDimensions()) {
					dims.add(record.getDimensionValue(record.getIndexForDimension(dimension)));
				}

				if (isMeasureTypeDouble) {					
					for(IMeasure iMeasure: getMeasures()) {
						measures.add(Doubles.asList(record.getMeasureValues(record.getIndexForMeasure(iMeasure))));
					}														
				}else{
					for(IMeasure iMeasure: getMeasures()) {
						bitArrayMeasures.add(Arrays.asList(record.getBitArrayMeasureValues(record.getIndexForMeasure(iMeasure))));
					}	
				}  				
				sampleTimes.add(Longs.asList(record.getSampleTimes()));		

			}else{
				// Turns the dims offset into a row number, and the zero case avoids dividing by
				// zero when there are no dimensions. For example, offset 2 with 2 dimensions gives
				// row 1, whose measure lists start at 1*measureCount.
				int recordIndex = tuplePosition == 0 ? 0 : (tuplePosition/noOfDims);
				int noOfMeasures = getMeasures().size();
				int measureListIndex = recordIndex*noOfMeasures;
				int measureCounter = 0;
				List<Long> currSampleTimes = sampleTimes.get(recordIndex);
				List<Long> newSampleTimes = Longs.asList(record.getSampleTimes());
				// Sorted union of both time lists. It drives the walk below and then becomes the
				// row's new sample times.
				TreeSet<Long> combinedSampleTimes = new TreeSet<Long>(currSampleTimes);
				combinedSampleTimes.addAll(newSampleTimes);
				for(IMeasure iMeasure: getMeasures()) { 
					if (isMeasureTypeDouble) {
						List<Double> currValues = measures.get(measureListIndex+measureCounter);
						List<Double> newValues = Doubles.asList(record.getMeasureValues(record.getIndexForMeasure(iMeasure)));
						List<Double> finalValues = new ArrayList<Double>();
						int indexOfSampleTimeInCurrSampleTimes = -1;
						int indexOfSampleTimeInNewSampleTimes = -1;
						// Walks the union once, moving each side's cursor only when that side's
						// next time equals the current time, which relies on both lists being
						// ascending without repeats. For example, current times [100,200] with
						// values [1,2] and new times [200,300] with values [5,6] give [1,
						// compute(2,5), 6] for times [100,200,300].
						for(Long sampleTime: combinedSampleTimes) {
							//moving in tandem on SampleTimes and SampleTimeValues
							boolean currSampleTimeMatch = false;
							boolean newSampleTimeMatch = false;
							if(currSampleTimes.size()>indexOfSampleTimeInCurrSampleTimes+1 && sampleTime.equals(currSampleTimes.get(indexOfSampleTimeInCurrSampleTimes+1))){
								currSampleTimeMatch = true;
								indexOfSampleTimeInCurrSampleTimes++;
							}
							if(newSampleTimes.size()>indexOfSampleTimeInNewSampleTimes+1 && sampleTime.equals(newSampleTimes.get(indexOfSampleTimeInNewSampleTimes+1))){
								newSampleTimeMatch = true;
								indexOfSampleTimeInNewSampleTimes++;
							}
							Double finalValue;
							if(currSampleTimeMatch) {
								finalValue = currValues.get(indexOfSampleTimeInCurrSampleTimes);
								if(newSampleTimeMatch){
									// Only a time present on both sides is aggregated, using a
									// vertical merge context built from the incoming record's
									// dimensions.
									finalValue = iMeasure.getAggregationFunction().compute(finalValue, newValues.get(indexOfSampleTimeInNewSampleTimes), new AggregationContext(record.getDimensionValues(), record.getDimensions(), DataMergeType.VERTICAL));
								}
							}else{
								// This branch runs only when the new side matched, since every
								// time in the union comes from one of the two lists.
								finalValue = newValues.get(indexOfSampleTimeInNewSampleTimes);
							}								
							finalValues.add(finalValue); 
						}
						measures.set(measureListIndex+measureCounter, finalValues);						
					}else{
						List<ByteBuffer> currValues = bitArrayMeasures.get(measureListIndex+measureCounter);
						List<ByteBuffer> newValues = Arrays.asList(record.getBitArrayMeasureValues(record.getIndexForMeasure(iMeasure)));
						List<ByteBuffer> finalValues = new ArrayList<ByteBuffer>();
						int indexOfSampleTimeInCurrSampleTimes = -1;
						int indexOfSampleTimeInNewSampleTimes = -1;
						for(Long sampleTime: combinedSampleTimes) {
							//moving in tandem on SampleTimes and SampleTimeValues
							boolean currSampleTimeMatch = false;
							boolean newSampleTimeMatch = false;
							if(currSampleTimes.size()>indexOfSampleTimeInCurrSampleTimes+1 && sampleTime.equals(currSampleTimes.get(indexOfSampleTimeInCurrSampleTimes+1))){
								currSampleTimeMatch = true;
								indexOfSampleTimeInCurrSampleTimes++;
							}
							if(newSampleTimes.size()>indexOfSampleTimeInNewSampleTimes+1 &&  sampleTime.equals(newSampleTimes.get(indexOfSampleTimeInNewSampleTimes+1))){
								newSampleTimeMatch = true;
								indexOfSampleTimeInNewSampleTimes++;
							}
							ByteBuffer finalValue;
							if(currSampleTimeMatch) {
								finalValue = currValues.get(indexOfSampleTimeInCurrSampleTimes);
								if(newSampleTimeMatch){
									// Byte-buffer values combine through the binary function's
									// vertical step, which is passed no context.
									finalValue = iMeasure.getBinaryFunction().computeVertical(finalValue, newValues.get(indexOfSampleTimeInNewSampleTimes), null);
								}
							}else{
								finalValue = newValues.get(indexOfSampleTimeInNewSampleTimes);
							}								
							finalValues.add(finalValue); 
						}
						bitArrayMeasures.set(measureListIndex+measureCounter, finalValues);

					}    
					measureCounter++;
				}  
				// Stored as a new ArrayList, so the row gets its own list whose length matches the
				// merged value lists.
				sampleTimes.set(recordIndex, new ArrayList<Long>(combinedSampleTimes));
			} 
		}
	}

	/**
	 * Appends the source's dimension values and sample times. Each measure is filled with one
	 * init() value per sample time rather than the source's values.
	 */
	@Override
	public int addRecord(IRecord srcRecord) {
		Collection<Integer> iDs = srcRecord.getDimensionValues();
		dims.addAll(iDs);

		sampleTimes.add(Longs.asList(srcRecord.getSampleTimes())); 
		for(IMeasure measure:getMeasures()){
			if(isMeasureTypeDouble){
				List<Double> measuresList = new ArrayList<Double>();
				for(int j=0; j<srcRecord.getSampleTimes().length; j++){
					measuresList.add(measure.getAggregationFunction().init()); 
				}
				measures.add(measuresList);
			}else{
				List<ByteBuffer> measuresList = new ArrayList<ByteBuffer>();
				for(int j=0; j<srcRecord.getSampleTimes().length; j++){
					measuresList.add(measure.getBinaryFunction().init()); 
				}
				bitArrayMeasures.add(measuresList);
			}
		}
		
		// Returns the new row's index, for example 3 when the table now holds 4 rows.
		return getNumberOfRecords()-1; 
	} 

	/**
	 * Appends one row per map entry, with the entry's key as the dimension tuple. Row order
	 * follows the map's iteration order.
	 */
	public <T extends Map<Long, double[]>> void setTimeseries(Map<Collection<Integer>, T> timeseries) { 

		init(gmf.getMeasures()); //re-initializing the lists.

		Iterator<Entry<Collection<Integer>, T>> tsIter = timeseries.entrySet().iterator();
		while(tsIter.hasNext()) {
			Entry<Collection<Integer>, T> entry = tsIter.next();    
			dims.addAll(entry.getKey());    
			Map<Long, double[]> measureValues = entry.getValue();
			// Times are sorted so each row's sample times ascend, and each double[] is indexed by
			// measure. For example, {200:[3,4], 100:[1,2]} gives times [100,200], measure 0 values
			// [1,3] and measure 1 values [2,4].
			List<Long> times = new ArrayList<Long>(measureValues.keySet());
			Collections.sort(times);
			sampleTimes.add(times);
			for (int measureIndex = 0; measureIndex < gmf.getMeasures().size(); measureIndex++) {
				double[] measureList = new double[times.size()];
				int i = 0;
				for (Long time : times) {
					measureList[i++] = measureValues.get(time)[measureIndex];
				}
				measures.add(Doubles.asList(measureList));
			}
		}   
	}


	/**
	 * Works like setTimeseries, but takes ByteBuffer[] values and stores them in bitArrayMeasures.
	 */
	public <T extends Map<Long, ByteBuffer[]>> void setTimeseriesBitArray(Map<Collection<Integer>, T> timeseries) { 

		init(gmf.getMeasures()); //re-initializing the lists.

				
		for(Entry<Collection<Integer>, T> entry: timeseries.entrySet()) {
			dims.addAll(entry.getKey());					
			Map<Long, ByteBuffer[]> measureValues = entry.getValue();
			List<Long> times = new ArrayList<Long>(measureValues.keySet());
			Collections.sort(times);
			sampleTimes.add(times);
			for (int measureIndex = 0; measureIndex < gmf.getMeasures().size(); measureIndex++) {
				List<ByteBuffer> measureList = new ArrayList<ByteBuffer>();							
				for (Long time : times) {
					measureList.add(measureValues.get(time)[measureIndex]);
				}											
				bitArrayMeasures.add(measureList);
			}

		}   
	}

	/**
	 * The returned record reads and writes this table's lists directly rather than copies.
	 */
	@Override
	public IRecord iterator(int start, int end) {  
		return new TimeseriesTableWrapperRecord(start, end);
	}

	@Override
	public int getNumberOfRecords() {
		// A zero-dimension table holds at most one row. It counts 1 once any measure list exists
		// and 0 otherwise.
		if (getNumberOfDimensions() == 0) {
			int numMeasures = 0;
			if(isMeasureTypeDouble){
				numMeasures = measures.size(); 
			}else{
				numMeasures = bitArrayMeasures.size();
			}
			return numMeasures == 0 ? 0 : 1; 
		} 
		return dims.size() / getNumberOfDimensions(); 
	}


	@Override
	public String dump(String name) {
		// The file gets one line per sample time. Only a record's first line carries its dimension
		// values; later lines leave those columns blank. For example, with dimensions 7,8, times
		// 100 and 200, and one measure, the lines are "7,8,100,5.0" and ",,200,6.0". Only
		// double measures are read.
		String filename = name + "."
				+ this.startTime + "." + this.endTime
				+ ".csv";
		// The file name is name.startTime.endTime.csv, resolved against the working directory, and
		// any existing file is overwritten. The method returns the absolute path.
		File file = new File(filename);
		filename = file.getAbsolutePath();

		Joiner joiner = Joiner.on(',');    
		PrintStream out = null;
		try {
			out = new PrintStream(new FileOutputStream(file));
			List<String> timestampHeaderList = new ArrayList<String>();
			timestampHeaderList.add("Timestamps");
			// The header row writes dimension and measure objects by their string form, with a
			// Timestamps column between them.
			out.println(joiner.join(Iterables.concat(getDimensions(), timestampHeaderList, getMeasures())));
			int dimSize = getNumberOfDimensions();
			int measureSize = gmf.getMeasures().size();  
			for (int i = 0; i < getNumberOfRecords(); i++) {

				//Print dimension values
				List<Integer> dimensionList = new ArrayList<Integer>();
				List<String> emptyDimensionList = new ArrayList<String>();
				for (int j = 0; j < dimSize; j++) {
					dimensionList.add(dims.get(i * dimSize + j));
					emptyDimensionList.add("");
				}
				out.print(joiner.join(dimensionList));
				List<Long> timestamps = sampleTimes.get(i);				
				boolean first = true;
				for(int k=0; k<timestamps.size(); k++){
					if(first){
						first = false;
					}else{
						out.print(joiner.join(emptyDimensionList));
					}
					//Print samplestimes
					out.print(",");
					out.print(timestamps.get(k));
					out.print(",");

					//Print measure values
					List<Double> measureList = new ArrayList<Double>();
					for (int l=0; l<measureSize; l++) {
						measureList.add(measures.get(i * measureSize + l).get(k));
					}
					out.println(joiner.join(measureList));

				}					
			}  
			return filename;
		} catch (IOException e) {
			// A failure to open the file is rethrown as an unchecked exception that names the
			// target path.
			throw new IllegalStateException("Error while dumping to " + filename, e);
		} finally {
			if (out != null) {
				out.close();
			}
		}		
	}

	/**
	 * Collapses each row's series to one value per measure by folding its values with the
	 * measure's aggregation function, starting from init() in a horizontal context. For example,
	 * values [1,2,3] become compute(compute(compute(init,1),2),3). Only double measures are read.
	 */
	@Override
	public Table getAggregatedTable() {  
		
		Map<Collection<Integer>,double[]> aggregateValues = new HashMap<Collection<Integer>, double[]>();
		int dimSize = getNumberOfDimensions();
		int measureSize = gmf.getMeasures().size();
		for (int i = 0; i < getNumberOfRecords(); i++) {
			List<Integer> dimensionValues = new ArrayList<Integer>();
			for (int j = 0; j < dimSize; j++) {
				dimensionValues.add(dims.get(i * dimSize + j));
			}
			Object[] measureNames = gmf.getMeasures().toArray(); 
			double[] measureValues = new double[measureSize];
			for (int measureIndex = 0; measureIndex < measureSize; measureIndex++) {    
				List<Double> measureList = measures.get(i * measureSize + measureIndex);
				double result = ((IMeasure)measureNames[measureIndex]).getAggregationFunction().init();
				for(Double d : measureList) {
					result = ((IMeasure)measureNames[measureIndex]).getAggregationFunction().compute(result, d, new AggregationContext(dimensionValues, gmf.getDimensions(), DataMergeType.HORIZONTAL));	    		
				}
				measureValues[measureIndex] = result;
			}	 			    	

			// Rows with equal tuples share one map key, so the later row's values replace the
			// earlier ones.
			aggregateValues.put(dimensionValues, measureValues);
		}
		// The result is an aggregate table over the same time range and configuration.
		AggrTableWrapper retVal = new AggrTableWrapper(startTime, endTime, gmf);
		retVal.setAggregate(aggregateValues);
		return retVal;
	}

	@Override
	public String toString() { 
		StringBuilder sb = new StringBuilder();
		sb.append(TimeseriesTableWrapper.class.getSimpleName()).append('[');
		sb.append(super.toString());
		sb.append(']'); 
		return sb.toString();
	}

	/**
	 * Record view whose current row is the index field it inherits. Dimension and measure reads
	 * map the given index through getMappedDimIndex and getMappedMeasureIndex into the flat lists,
	 * while sample times are read at index directly.
	 */
	public class TimeseriesTableWrapperRecord extends AbstractRecord  {  

		private TimeseriesTableWrapperRecord(int start, int end) {
			super(start, end);
		}  

		@Override
		protected Table getTable() {
			return TimeseriesTableWrapper.this;
		}

		@Override
		public int getDimensionValue(int dimIndex) {
			return dims.get(getMappedDimIndex(dimIndex));	 
		}

		@Override
		public double getMeasureValue(int measureIndex, int sampleTimeIndex) {

			return measures.get(getMappedMeasureIndex(measureIndex)).get(sampleTimeIndex);
		}

		@Override
		public ByteBuffer getBitArrayMeasureValue(int measureIndex, int sampleTimeIndex) {

			return bitArrayMeasures.get(getMappedMeasureIndex(measureIndex)).get(sampleTimeIndex); 
		}

		@Override
		public double[] getMeasureValues(int measureIndex) {
			// Returns a new array, so changing it does not reach the table; write back through
			// setMeasureValue.
			return Doubles.toArray(measures.get(getMappedMeasureIndex(measureIndex)));
		}

		@Override
		public ByteBuffer[] getBitArrayMeasureValues(int measureIndex) {

			List<ByteBuffer> valuesList = bitArrayMeasures.get(getMappedMeasureIndex(measureIndex));
			ByteBuffer[] values = new ByteBuffer[valuesList.size()];
			return valuesList.toArray(values);   
		}

		@Override
		public long getSampleTime(int i) {

			return sampleTimes.get(index).get(i);
		}

		@Override
		public long[] getSampleTimes() {	    
			return Longs.toArray(sampleTimes.get(index));
		}

		@Override
		public int getNumberOfSamples() {

			return sampleTimes.get(index).size();
		}

		@Override
		public void setMeasureValue(int measureIndex, int sampleTimeIndex,
				double value) {

			// Writes into the stored list. This also works for fixed-size lists from
			// Doubles.asList, which support set but not add.
			measures.get(getMappedMeasureIndex(measureIndex)).set(sampleTimeIndex, value);
		}

		@Override
		public void setMeasureValue(int measureIndex, int sampleTimeIndex,
				ByteBuffer value) {

			bitArrayMeasures.get(getMappedMeasureIndex(measureIndex)).set(sampleTimeIndex, value);
		}

		@Override
		public void setMeasureValue(int measureIndex, double[] value) {
			// The stored list is a view over value, so later changes to the caller's array show up
			// in the table.
			List<Double> measureValues = Doubles.asList(value);
			measures.set(getMappedMeasureIndex((measureIndex)), measureValues);
		}

		@Override
		public void setMeasureValue(int measureIndex, ByteBuffer[] value) {

			List<ByteBuffer> measureValues = Arrays.asList(value);
			bitArrayMeasures.set(getMappedMeasureIndex((measureIndex)), measureValues);
		}

		@Override
		public void setSampleTimes(long[] sampleTimeValues) {

			// Like the measure setters, this stores a view over the caller's array rather than a
			// copy.
			List<Long> sampleTimesList = Longs.asList(sampleTimeValues);
			sampleTimes.set(index, sampleTimesList);
		}

		@Override
		public Collection<Integer> getDimensionValues() {

			int dimSize = getNumberOfDimensions();    	
			List<Integer> dimensions = new ArrayList<Integer>(dimSize);
			// Copies the row's slice of dims, so callers can change the result without touching
			// the table.
			dimensions.addAll(dims.subList(getMappedDimIndex(0), getMappedDimIndex(dimSize)));
			return dimensions; 
		}
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(super.toString());
			builder.append(", measures=["); 
			// Byte-buffer measures are skipped, which leaves the measures section empty.
			if (Utility.isDoubleDataType(getMeasures())) {  
				int numberOfMeasures = getMeasures().size();
				for (int i = 0; i < numberOfMeasures; i++) {
					builder.append(Arrays.toString(getMeasureValues(i)));  
					if (i < numberOfMeasures - 1) {
						builder.append(",");
					}
				}
			} 
			builder.append("], sampleTimes=[");
			builder.append(Arrays.toString(getSampleTimes()));
			builder.append("]]");
			return builder.toString();
		}		
	}
	/**
	 * Rows keep their full time series, unlike the table that getAggregatedTable returns.
	 */
	@Override
	public boolean isAggregate() {
		return false;
	}
			
}
