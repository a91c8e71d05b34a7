/*
 * Stores time-series records in flat, row-major arrays. Each record holds one id per dimension,
 * its own list of sample times, and one value per sample for every measure, kept either as doubles
 * or as ByteBuffer arrays depending on the measure data type. Records are appended through
 * addRecord, which grows the arrays, or through the addTimeSeries variants, which fill the next
 * free slot and fail once capacity is reached. TimeseriesTableImplRecord reads and writes the live
 * arrays, createCopyTable shares the dimension array, dump writes a CSV file, and
 * getAggregatedTable folds each record's samples into one value per measure.
 */
package com.welmerix.rubix.cds;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.core.AbstractRecord;
import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.FastInts;
import com.welmerix.rubix.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TimeseriesTableImpl extends AbstractMetaTable {

	/**
	 * Dimension ids of all records back to back: record r's id for dimension d sits at r *
	 * dimensionCount + d. Its length divided by the dimension count is the table capacity.
	 */
	int[] dimensions;

	// measures are indexed as "val = measures[recordNo * measureCount + measureNo][sampleNo]"
	double[][] measures;

	/**
	 * One row of sample times per record; rows are stored by reference, so arrays passed in by
	 * callers become part of the table.
	 */
	long[][] sampleTimes;

	/**
	 * Same layout as measures, used instead of it when the measures are not of double data type;
	 * init allocates only one of the two.
	 */
	ByteBuffer[][] bitArrayMeasures;
	/**
	 * Number of filled records, which is also the slot the next add writes to.
	 */
	int size;

	/**
	 * Amount added to capacity on each expansion in addRecord; it doubles after every expansion,
	 * so the steps run 2, 4, 8 and so on.
	 */
	int tableSizeIncrement = 2;

	public TimeseriesTableImpl(long startTime, long endTime, 
			int maxNumberOfRecords, GMsFBs gmf) {
		super(startTime, endTime, gmf);
		init(gmf.getDimensions(), gmf.getMeasures(), maxNumberOfRecords);
	}

	public TimeseriesTableImpl(Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames, TimeGranularity dataTimeGranularity,
			int maxNumberOfRecords, long startTime, long endTime) {
		super(dimensionNames, measureNames, dataTimeGranularity, startTime, endTime);
		init(dimensionNames, measureNames, maxNumberOfRecords);
	}

	/**
	 * Allocates no storage; createCopyTable, its only caller here, assigns the arrays and size
	 * itself.
	 */
	private TimeseriesTableImpl(Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames, TimeGranularity timeGranularity, long startTime, long endTime) {
		super(dimensionNames, measureNames, timeGranularity, startTime, endTime);
	}

	/**
	 * Allocates empty storage for maxNumberOfRecords records and resets size to 0, so addRecord
	 * must restore size and copy the old contents afterwards. A request for 0 records is raised to
	 * 1.
	 */
	private void init(Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames, int maxNumberOfRecords) {
		if(maxNumberOfRecords == 0){
			maxNumberOfRecords = 1;
		}
		dimensions = new int[dimensionNames.size() * maxNumberOfRecords];
		sampleTimes = new long[maxNumberOfRecords][];
		if(Utility.isDoubleDataType(measureNames))
			measures = new double[measureNames.size() * maxNumberOfRecords][];
		else
			bitArrayMeasures = new ByteBuffer[measureNames.size() * maxNumberOfRecords][];
		size = 0;
	}

	/**
	 * Capacity is derived from the dimension array length; with no dimensions that length carries
	 * no record count, so 1 is reported.
	 */
	private int getMaxNumberOfRecords() {
		if(gmf.getDimensions().size() == 0){
			return 1;
		}else{
			return dimensions.length / gmf.getDimensions().size();
		}
	}

	/**
	 * Every addTimeSeries variant calls this before writing anything, so a rejected record leaves
	 * the table unchanged.
	 */
	private void validateRecordAddition(int[] iDs) {
		if (size >= getMaxNumberOfRecords())
			throw new IndexOutOfBoundsException("Table already Full. " + size);
		if (iDs.length != gmf.getDimensions().size())
			throw new IllegalArgumentException("Expected DimIds " + gmf.getDimensions().size() + 
					" found " + iDs.length);
	} 

	@Override
	public int addRecord(IRecord srcRecord) {
		// TODO sync this method?
		Collection<Integer> iDs = srcRecord.getDimensionValues();
		int maxNumberOfRecords = getMaxNumberOfRecords();
		// Expands when full and also on the first add. Example: a table built for 1 record grows
		// to 3 on the first add (the increment becomes 4), then to 7 when the fourth record
		// arrives, then to 15.
		if (size >= maxNumberOfRecords || size == 0) {// do expand
				maxNumberOfRecords += tableSizeIncrement;
				tableSizeIncrement = tableSizeIncrement * 2;
				// The old arrays are kept aside because init replaces the fields and zeroes size.
				double[][] backMeasures = measures;
				ByteBuffer[][] backBitArrayMeasures = bitArrayMeasures;
				int backDimensions[] = dimensions;
				long backSampleTimes[][] = sampleTimes;
				int backSize = size;
				boolean isDoubleDataType = Utility.isDoubleDataType(gmf.getMeasures());
				init(gmf.getDimensions(), gmf.getMeasures(), maxNumberOfRecords);
				size = backSize;
				// Old contents go to the front of the larger arrays, so each record keeps its
				// index.
				System.arraycopy(backDimensions, 0, dimensions, 0, backDimensions.length);
				// Sample-time and measure rows are copied as references, not duplicated.
				System.arraycopy(backSampleTimes, 0, sampleTimes, 0,
						backSampleTimes.length);
				if (isDoubleDataType)
					System.arraycopy(backMeasures, 0, measures, 0, backMeasures.length);
				else
					System.arraycopy(backBitArrayMeasures, 0, bitArrayMeasures, 0, backBitArrayMeasures.length);
		} // do expand
		// Unboxes the dimension ids in the collection's iteration order, which must match the
		// table's dimension order.
		int[] dimensionsValues = new int[iDs.size()];
		int j=0;
		for(Integer i : iDs){
			dimensionsValues[j++] = i;
		}
		// This local list shadows the measures field for the rest of the method.
		ArrayList<IMeasure> measures = Lists.newArrayList(getMeasures());
		// Only the dimension values and sample times come from srcRecord; the measure values
		// passed on are built by the Utility helpers from the measure list and those times.
		if(Utility.isDoubleDataType(gmf.getMeasures()))
			addTimeSeries(dimensionsValues, Utility.createInitialisedDoubleArray(measures, srcRecord.getSampleTimes()), srcRecord.getSampleTimes());
		else
			addTimeSeries(dimensionsValues, Utility.createInitialisedByteBuffer(measures, srcRecord.getSampleTimes()), srcRecord.getSampleTimes());
		// Index of the record just added.
		return size - 1;
	}

	/**
	 * values is indexed [sample][measure]: each outer entry is the measure vector for one sample
	 * time and is spread across the record's measure rows. Example with 2 measures and 3 samples:
	 * {{a0,b0},{a1,b1},{a2,b2}} becomes rows {a0,a1,a2} and {b0,b1,b2}. The length of sampleTime
	 * fixes the row length, and the array is stored as given.
	 */
	public void addTimeSeries(int[] iDs, double[][] values,
			long[] sampleTime) {
		validateRecordAddition(iDs);
		System.arraycopy(iDs, 0, dimensions, size * gmf.getDimensions().size(), iDs.length);
		sampleTimes[size] = sampleTime;
		int numberOfSamples = sampleTime.length;
		int mLoc = size * gmf.getMeasures().size();
		for (int i = 0; i < gmf.getMeasures().size(); i++)
			measures[mLoc + i] = new double[numberOfSamples];
		int sampleIndex = 0;
		for (double[] series : values) {
			int measureIndex = mLoc;
			for (double sampleValue : series) {
				measures[measureIndex++][sampleIndex] = sampleValue;
			}
			++sampleIndex;
		}
		size ++;
	}

	/**
	 * ByteBuffer counterpart of the double[][] variant, with the same [sample][measure] layout for
	 * values.
	 */
	public void addTimeSeries(int[] iDs, ByteBuffer[][] values, long[] sampleTime){
		validateRecordAddition(iDs);
		System.arraycopy(iDs, 0, dimensions, size * gmf.getDimensions().size(), iDs.length);
		sampleTimes[size] = sampleTime;
		int numberOfSamples = sampleTime.length;
		int mLoc = size * gmf.getMeasures().size();
		for (int i = 0; i < gmf.getMeasures().size(); i++)
			bitArrayMeasures[mLoc + i] = new ByteBuffer[numberOfSamples];
		int sampleIndex = 0;
		for (ByteBuffer[] series : values) {
			int measureIndex = mLoc;
			for  (ByteBuffer sampleValue : series) {
				bitArrayMeasures[measureIndex++][sampleIndex] = sampleValue;
			}
			++sampleIndex;
		}
		size ++;
	}

	/**
	 * Map keys are sample times, stored in ascending order. Each value array carries only some
	 * measures, and measureIndexes[i] names the measure that element i belongs to; measures never
	 * named keep 0.0 for that sample. Example: measureIndexes {2,0} with value {5.0,7.0} writes
	 * 5.0 to measure 2 and 7.0 to measure 0.
	 */
	public void addTimeSeries(int[] iDs, Map<Long, double[]> values, int[] measureIndexes) {

		validateRecordAddition(iDs);
		System.arraycopy(iDs, 0, dimensions, size * gmf.getDimensions().size(), iDs.length);
		ArrayList<Long> times = setSampleTimes(values.keySet());
		int numberOfSamples = times.size();
		int mLoc = size * gmf.getMeasures().size();
		for (int i = 0; i < gmf.getMeasures().size(); i++)
			measures[mLoc + i] = new double[numberOfSamples];
		for (int k = 0; k < numberOfSamples; k++) {
			int index = 0;
			for (double measure : values.get(times.get(k))) {
				final int measureIndex = mLoc + measureIndexes[index++];
				measures[measureIndex][k] = measure;
			}
		}
		size ++;
	}

	/**
	 * ByteBuffer counterpart of the indexed map variant; buffers for measures that are not named
	 * stay null.
	 */
	public void addTimeSeriesBitArray(int[] iDs, Map<Long, ByteBuffer[]> values, int[] measureIndexes) {
		validateRecordAddition(iDs);
		System.arraycopy(iDs, 0, dimensions, size * gmf.getDimensions().size(), iDs.length);
		ArrayList<Long> times = setSampleTimes(values.keySet());
		int numberOfSamples = times.size();
		int mLoc = size * gmf.getMeasures().size();
		for (int i = 0; i < gmf.getMeasures().size(); i++)
			bitArrayMeasures[mLoc + i] = new ByteBuffer[numberOfSamples];
		for (int k = 0; k < numberOfSamples; k++) {
			int index = 0;
			for (ByteBuffer measure : values.get(times.get(k))) {
				final int measureIndex = mLoc + measureIndexes[index++];
				bitArrayMeasures[measureIndex][k] = measure;
			}
		}
		size ++;
	}



	/**
	 * Each map value lists the measures in table order: element i goes to measure i for that
	 * sample time.
	 */
	public void addTimeSeries(int[] iDs, Map<Long, double[]> values) {
		validateRecordAddition(iDs);
		System.arraycopy(iDs, 0, dimensions, size * gmf.getDimensions().size(), iDs.length);
		ArrayList<Long> times = setSampleTimes(values.keySet());
		int numberOfSamples = times.size();
		int mLoc = size * gmf.getMeasures().size();
		for (int i = 0; i < gmf.getMeasures().size(); i++)
			measures[mLoc + i] = new double[numberOfSamples];
		for (int k = 0; k < numberOfSamples; k++) {
			int measureIndex = mLoc;
			for (double measure : values.get(times.get(k)))
				measures[measureIndex ++][ k] = measure;
		}
		size ++;
	}

	/**
	 * Writes the sorted times into the current slot, so it must run before size is incremented;
	 * the returned list gives the sample order used to fill the measure rows.
	 */
	private ArrayList<Long> setSampleTimes(Collection<Long> times) {
		ArrayList<Long> timesList = new ArrayList<Long>(times);
		Collections.sort(timesList);
		sampleTimes[size] = Longs.toArray(timesList);
		return timesList;
	}

	/**
	 * ByteBuffer counterpart of the full-measure map variant.
	 */
	public void addTimeSeriesBitArray(int[] iDs, Map<Long, ByteBuffer[]> values) {
		validateRecordAddition(iDs);
		System.arraycopy(iDs, 0, dimensions, size * gmf.getDimensions().size(), iDs.length);
		ArrayList<Long> times = setSampleTimes(values.keySet());
		int numberOfSamples = times.size();
		int mLoc = size * gmf.getMeasures().size();
		for (int i = 0; i < gmf.getMeasures().size(); i++)
			bitArrayMeasures[mLoc + i] = new ByteBuffer[numberOfSamples];
		for (int k = 0; k < numberOfSamples; k++) {
			int measureIndex = mLoc;
			for (ByteBuffer measure : values.get(times.get(k)))
				bitArrayMeasures[measureIndex ++][ k] = measure;
		}
		size ++;
	}

	@Override
	public Table createCopyTable(long[][] sampleTimes, double[][] measures,
			Collection<IMeasure> dstMeasureNames, TimeGranularity timeGranularity) {
		// The copy takes the given measures array as is, without copying it.
		TimeseriesTableImpl copyTable = createCopyTable(sampleTimes,
				dstMeasureNames, timeGranularity);
		copyTable.measures = measures;
		return copyTable;
	}
	
	@Override
	public Table createCopyTable(long[][] sampleTimes, ByteBuffer[][] measures,
			Collection<IMeasure> dstMeasureNames, TimeGranularity timeGranularity) {
		TimeseriesTableImpl copyTable = createCopyTable(sampleTimes,
				dstMeasureNames, timeGranularity);
		copyTable.bitArrayMeasures = measures;
		return copyTable;
	}

	/**
	 * Builds the copy through the allocation-free constructor, falling back to this table's
	 * measures, granularity and sample times when the arguments are null. The dimension ids and
	 * size are taken from this table, so the copy covers the same records.
	 */
	private TimeseriesTableImpl createCopyTable(long[][] sampleTimes,
			Collection<IMeasure> dstMeasureNames, TimeGranularity timeGranularity) {
		TimeseriesTableImpl copyTable = new TimeseriesTableImpl(getDimensions(),
				(dstMeasureNames == null) ? getMeasures() : dstMeasureNames, 
						timeGranularity ==null? getDataTimeGranularity() : timeGranularity, 
								startTime, endTime);

		copyTable.sampleTimes = (sampleTimes != null) ? sampleTimes : this.sampleTimes;

		// sharing the dimension and sample time arrays
		// if somebody modifies these arrays from the returned table, then he corrupts our table, 
		// as the change will be seen by us also (as a side effect of sharing the same instance) 
		copyTable.dimensions = dimensions; 

		copyTable.size = size;
		return copyTable;
	}

	/**
	 * Each call creates a new record cursor over the given range, backed by this table's arrays.
	 */
	@Override
	public IRecord iterator(int start, int end) {
		return new TimeseriesTableImplRecord(start, end);
	}


	@Override
	public int getNumberOfRecords() {
		return size;
	}
	
	@Override
	public boolean isAggregate() {
		return false;
	}

	@Override
	public String dump(String name) {
	    
	    // The file goes in the working directory, named after the table and its time range; its
	    // absolute path is returned and used in the error message.
	    String filename = name + "." + startTime + "." + endTime + ".csv";
	    File file = new File(filename);
	    filename = file.getAbsolutePath();
	    Joiner joiner = Joiner.on(',');
	    PrintStream out = null;
	    
	    try {
	      out = new PrintStream(new FileOutputStream(file));
	      List<String> timestampHeaderList = new ArrayList<String>();
	      timestampHeaderList.add("Timestamps");
	      // Header: dimension names, then a Timestamps column, then measure names.
	      out.println(joiner.join(Iterables.concat(getDimensions(), timestampHeaderList, getMeasures())));
	      int dimSize = getNumberOfDimensions();
	      int measureSize = gmf.getMeasures().size();
	      
	      // Each record spans one line per sample. Only its first line carries the dimension ids;
	      // later lines print empty dimension columns so the timestamp and measures stay aligned.
	      // Example with two dimensions: 5,7,1000,1.0 followed by ,,2000,2.0.
	      for(int i = 0 ; i < size ; i ++) {
	        List<Integer> dimensionList = new ArrayList<Integer>();
	        List<String> emptyDimensionList = new ArrayList<String>();
	        

	        for(int j = 0 ; j < dimSize ; j ++) {
	          dimensionList.add(dimensions[i * dimSize + j]);
	          emptyDimensionList.add("");
	         }

	        out.print(joiner.join(dimensionList));
	        long []timestamps = sampleTimes[i];
	    
	        boolean first = true;
	        
	        for(int k = 0 ; k < timestamps.length ; k ++) {
	          if(first)
	            first = false;
	          else  
	            out.print(joiner.join(emptyDimensionList));
	          
	          out.print(",");
	          out.print(timestamps[k]);
	          out.print(",");

	          List<Double> measureList = new ArrayList<Double>();
      
	          // Values are read from the double measures array.
	          for(int l = 0 ; l < measureSize ; l ++) 
	            measureList.add(measures[i * measureSize + l][k]);

  
	          out.println(joiner.join(measureList));
	        }
	         
	        
	      }
	      
	    } catch (IOException e) {	    	
        // A file that cannot be opened surfaces as an IOException, which is rethrown unchecked
        // together with the path.
        throw new IllegalStateException("Error while dumping to "+filename, e);
      } finally {
	     // The stream is closed whether or not writing succeeded.
	     if(out != null)
	      out.close();
	    } 
	    
	    return filename;
	    
	  }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TimeseriesTableImpl[");
		sb.append(super.toString());
		sb.append(']');
		return sb.toString();
	}

	@Override
	public Table getAggregatedTable() {
		
		// The aggregate table is sized for this table's record count and receives the records in
		// the same order.
		AggrTableImpl retVal = new AggrTableImpl(startTime, endTime, gmf, size);
		int dimSize = getNumberOfDimensions();
		Collection<IMeasure> measureNames = gmf.getMeasures();
		boolean isDouble = Utility.isDoubleDataType(measureNames);
		// Interval times from startTime to endTime at the configured granularity, used to flag the
		// intervals for which a record has no sample.
		List<Long> allSampleTimes = Utility.getAllIntervals(startTime, endTime, gmf.getTimeGranularity().getGranularity());
		for (int i = 0; i < getNumberOfRecords(); i++) {
			int[] iDs = new int[dimSize];
			for (int j = 0; j < dimSize; j++)
				iDs[j] = dimensions[i * dimSize + j];
			// For ByteBuffer measures, the whole span endTime - startTime is passed as the
			// granularity argument.
			if (isDouble)
				retVal.addAggregate(iDs, getMeasureValues(i));
			else
				retVal.addAggregate(iDs, getBitArrayMeasureValues(i, sampleTimes[i], allSampleTimes, endTime - startTime));
		}
		return retVal;
	}
	
	/**
	 * Folds each measure's samples with that measure's aggregation function, starting from init()
	 * and passing each sample to compute with the running result. Measure order follows
	 * gmf.getMeasures() iteration, which must match the storage order. Example: a function whose
	 * init is 0 and whose compute adds gives 6 for samples {1,2,3}, and a record with no samples
	 * yields init().
	 */
	private double[] getMeasureValues(int recNo){
		Object[] measureNames = gmf.getMeasures().toArray();
		int measureSize = gmf.getMeasures().size();
		double[] measureValues = new double[measureSize];
		List<Integer> dimensionValuesInTuple = new ArrayList<Integer>();
		int dimSize = getNumberOfDimensions();
		for(int counter=0; counter<dimSize; counter++){
			dimensionValuesInTuple.add(dimensions[recNo*dimSize + counter]);	
		}
		for(int measureIndex=0; measureIndex<measureSize; measureIndex++){
			double[] measuresArray = measures[recNo*measureSize + measureIndex];
			double result = ((IMeasure)measureNames[measureIndex]).getAggregationFunction().init();
			for(double sample : measuresArray){
				// A new context holding the record's dimension ids and the HORIZONTAL merge type
				// is built for every sample.
				result = ((IMeasure)measureNames[measureIndex]).getAggregationFunction().compute(result, sample, 
						new AggregationContext(dimensionValuesInTuple, gmf.getDimensions(), DataMergeType.HORIZONTAL));
			}
			measureValues[measureIndex] = result;
		}
		return measureValues;
	}
	
	/**
	 * For each measure, pairs the record's buffers with the full interval list: for each interval
	 * present in the record the next buffer is taken in order, and a flag of 1 marks each interval
	 * without a sample. Example: intervals {0,60,120}, record times {0,120} and buffers {b0,b1}
	 * give the list {b0,b1} and flags {0,1,0}. The buffers are therefore matched to times in
	 * ascending order.
	 */
	private ByteBuffer[] getBitArrayMeasureValues(int recNo, long[] sampleTimesInRecord, List<Long> allSampleTimes, long granularity){
		Object[] measureNames = gmf.getMeasures().toArray();
		int measureSize = gmf.getMeasures().size();
		ByteBuffer[] measureValues = new ByteBuffer[measureSize];
		for(int measureIndex = 0; measureIndex < measureSize; measureIndex++){
			ByteBuffer[] measuresArray = bitArrayMeasures[recNo*measureSize + measureIndex];
			byte[] emptyBuffersPosition = new byte[allSampleTimes.size()];
			// Sorts the passed array in place, which here is the table's own sample-time row;
			// binarySearch needs it sorted.
			Arrays.sort(sampleTimesInRecord);
			List<ByteBuffer> bufferList = new ArrayList<ByteBuffer>();
			int nonEmptyCounter = 0; 
			int totalCounter = 0;
			// mark every interval without a sample in this record as empty
			for(Long time : allSampleTimes){
				if(Arrays.binarySearch(sampleTimesInRecord, time) >=0){
					bufferList.add(measuresArray[nonEmptyCounter]);
					emptyBuffersPosition[totalCounter] = 0;
					nonEmptyCounter++;
				}
				else{
					emptyBuffersPosition[totalCounter] = 1;
				}
				totalCounter ++;
			}
			
			// The measure's binary function receives the collected buffers together with the
			// empty-interval flags and the granularity argument.
			measureValues[measureIndex] = 
					((IMeasure)measureNames[measureIndex]).getBinaryFunction().computeAllHorizontal(Utility.getIterable(bufferList), 
							emptyBuffersPosition, granularity, null); 
		}
		return measureValues;
	}

	/**
	 * Cursor over a range of this table's records. It reads and writes the outer table's arrays
	 * directly, and the inherited index selects the current record for sample-time access.
	 */
	public class TimeseriesTableImplRecord extends AbstractRecord {

		private TimeseriesTableImplRecord(int start, int end) {
			super(start, end);
		}

		@Override
		protected Table getTable() {
			return TimeseriesTableImpl.this;
		}

		@Override
		public int getDimensionValue(int dimIndex) {
			return dimensions[getMappedDimIndex(dimIndex)];
		}

		@Override
		public double getMeasureValue(int measureIndex, int sampleTimeIndex) {
			return measures[getMappedMeasureIndex(measureIndex)][sampleTimeIndex];
		}

		@Override
		public ByteBuffer getBitArrayMeasureValue(int measureIndex, int sampleTimeIndex) {
			return bitArrayMeasures[getMappedMeasureIndex(measureIndex)][sampleTimeIndex];
		}

		/**
		 * Returns the live measure row, so changes made by the caller change the table.
		 */
		@Override
		public double[] getMeasureValues(int measureIndex) {
			return measures[getMappedMeasureIndex(measureIndex)];
		}
		
		@Override
		public ByteBuffer[] getBitArrayMeasureValues(int measureIndex) {
			return bitArrayMeasures[getMappedMeasureIndex(measureIndex)];
		}

		@Override
		public long getSampleTime(int i) {
			return sampleTimes[index][i];
		}

		@Override
		public long[] getSampleTimes() {
			return sampleTimes[index];
		}

		@Override
		public int getNumberOfSamples() {
			return sampleTimes[index].length;
		}

		@Override
		public void setMeasureValue(int measureIndex, int sampleTimeIndex,
				double value) {
			TimeseriesTableImpl.this.measures[getMappedMeasureIndex(measureIndex)][sampleTimeIndex]=value;
		}

		@Override
		public void setMeasureValue(int measureIndex, int sampleTimeIndex,
				ByteBuffer value) {
			TimeseriesTableImpl.this.bitArrayMeasures[getMappedMeasureIndex(measureIndex)][sampleTimeIndex]=value;
			
		}
		
		/**
		 * The array is stored as given; the record's sample times are not changed along with it.
		 */
		@Override
		public void setMeasureValue(int measureIndex, double[] value) {
			TimeseriesTableImpl.this.measures[getMappedMeasureIndex(measureIndex)] =  value;
		}

		@Override
		public void setMeasureValue(int measureIndex, ByteBuffer[] value) {
			TimeseriesTableImpl.this.bitArrayMeasures[getMappedMeasureIndex(measureIndex)] = value;
		}
		
		/**
		 * Replaces only the times; the measure rows keep their old length.
		 */
		@Override
		public void setSampleTimes(long[] sampleTimeValues) {
			TimeseriesTableImpl.this.sampleTimes[index] = sampleTimeValues;
		}
		
		/**
		 * Copies the record's slice of dimension ids, so changes to the returned list cannot reach
		 * the table's array.
		 */
		@Override
		public Collection<Integer> getDimensionValues() {
			int dimSize = getNumberOfDimensions();
			final int[] dims = new int[dimSize];
			System.arraycopy(TimeseriesTableImpl.this.dimensions,
					index * dimSize, dims, 0, dimSize);
			return FastInts.asList(dims);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(super.toString());
			builder.append(", measures=[");
			// Measure values are printed only for double tables; ByteBuffer tables show an empty
			// measures list.
			if (Utility.isDoubleDataType(getMeasures())) {
				int numberOfMeasures = getMeasures().size();
				for (int i = 0; i < numberOfMeasures; i++) {
					builder.append(Arrays.toString(getMeasureValues(i)));
					if(i < numberOfMeasures - 1) {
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
}
