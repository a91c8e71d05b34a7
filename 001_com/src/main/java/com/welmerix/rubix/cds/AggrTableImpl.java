/*
 * Stores aggregated records for a time range in flat, row-major arrays. Each record takes
 * getNumberOfDimensions() ints in dimensions. It also takes one slot per measure in either
 * measures, for double data, or bitArrayMeasures, for ByteBuffer data, as chosen by
 * Utility.isDoubleDataType. Records are appended by the addAggregate overloads, which first check
 * capacity and dimension count, or by addRecord, which grows the arrays and appends a row of
 * initial measure values. The inner Record view reads the rows and updates measures in place on
 * the same arrays, and copy tables share the dimension array and record count but take a
 * caller-supplied measure array.
 */
package com.welmerix.rubix.cds;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.core.AbstractRecord;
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
import java.util.Iterator;

public class AggrTableImpl extends AbstractMetaTable 
{
	/**
	 * Record i occupies indexes i*numDims up to i*numDims+numDims-1, and the array length divided
	 * by the dimension count is the table's capacity.
	 */
	int[] dimensions;
	/**
	 * init allocates only one of measures and bitArrayMeasures, depending on the measure data
	 * type; measure j of record i sits at i*numMeasures+j.
	 */
	double[] measures;
	ByteBuffer[] bitArrayMeasures;
	int size;
	/**
	 * Growth step used by addRecord and doubled after each growth, so a table created with room
	 * for one record grows to 3, then 7, then 15 records.
	 */
	int tableSizeIncrement = 2;

	public AggrTableImpl(long startTime, long endTime, GMsFBs gmf, int maxNumberOfRecords) 
	{
		super(startTime, endTime, gmf);
		init(gmf.getDimensions(), gmf.getMeasures(), maxNumberOfRecords);
	}

	public AggrTableImpl(Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames, TimeGranularity dataTimeGranularity, int maxNumberOfRecords, long startTime, long endTime)
	{
		super(dimensionNames, measureNames, dataTimeGranularity, startTime, endTime);
		init(dimensionNames, measureNames, maxNumberOfRecords);
	}

	/**
	 * Leaves all storage arrays unset; createCopyTable assigns them after calling it.
	 */
	private AggrTableImpl(
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames,
			TimeGranularity dataTimeGranularity, long startTime, long endTime)
	{
		super(dimensionNames, measureNames, dataTimeGranularity, startTime, endTime);
	}

	private void init(Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames, int maxNumberOfRecords) 
	{
		// A zero capacity becomes one, so the arrays always have room for at least one row.
		if (maxNumberOfRecords == 0)
			maxNumberOfRecords = 1;

		dimensions = new int[maxNumberOfRecords * dimensionNames.size()];
		if (Utility.isDoubleDataType(measureNames)) 
			measures = new double[maxNumberOfRecords * measureNames.size()];
		else 
			bitArrayMeasures = new ByteBuffer[maxNumberOfRecords * measureNames.size()];

		// With no measures, bitArrayMeasures becomes an empty array, so it is non-null even when
		// measures was allocated too.
		if (measureNames.isEmpty()) 
			bitArrayMeasures = new ByteBuffer[0];

		// Resets the record count; addRecord restores the old count after reallocating.
		size = 0;
	}

	private int getMaxNumberOfRecords() 
	{
		// With no dimensions the dimension array has length zero, so capacity can't be derived
		// from it and is reported as one.
		if(gmf.getDimensions().size() == 0) 
			return 1;

		return dimensions.length / gmf.getDimensions().size();
	}

	/**
	 * Rejects the append when the table is full or the row doesn't give exactly one value per
	 * dimension.
	 */
	private void validateRecordAddition(int [] dimensionValues) 
	{
		if (size >= getMaxNumberOfRecords())
			throw new IndexOutOfBoundsException("Table already Full. " + size);
			
		if (dimensionValues.length != gmf.getDimensions().size()) 
			throw new IllegalArgumentException("Expected DimIds "
					+ gmf.getDimensions().size() + " found "
					+ dimensionValues.length);
	}

	/**
	 * Single-value form, allowed only for tables with exactly one dimension.
	 */
	private void validateRecordAddition(int dimensionValue) 
	{
		if (size >= getMaxNumberOfRecords())
			throw new IndexOutOfBoundsException("Table already Full. " + size);

		if (gmf.getDimensions().size() != 1) 
			throw new IllegalArgumentException("Expected DimIds "
					+ gmf.getDimensions().size() + " found 1");
	}

	public void addAggregate(int dimensionValue, double[] values) 
	{
		validateRecordAddition(dimensionValue);
		// With one dimension per row, the row's offset size*1 is just size.
		dimensions[size] = dimensionValue;
		// Measures are copied into the row starting at size*numMeasures; with 3 measures, the
		// fourth record (size 3) starts at slot 9.
		System.arraycopy(values, 0, // to array
		measures, size * gmf.getMeasures().size(), values.length);
		size++;
	}

	public void addAggregate(int [] dimensionValues, double[] values) 
	{
		validateRecordAddition(dimensionValues);
		System.arraycopy(dimensionValues, 0, // to array
		dimensions, size * getNumberOfDimensions(), dimensionValues.length);
		System.arraycopy(values, 0, // to array
		measures, size * gmf.getMeasures().size(), values.length);
		size++;
	}

	public void addAggregate(int [] dimensionValues, ByteBuffer[] values) 
	{
		validateRecordAddition(dimensionValues);
		System.arraycopy(dimensionValues, 0, // to array
		dimensions, size * getNumberOfDimensions(), dimensionValues.length);
		System.arraycopy(values, 0, // to array
		bitArrayMeasures, size * gmf.getMeasures().size(), values.length);
		size++;
	}

	public void addAggregate(int dimensionValue, ByteBuffer[] values) 
	{
		validateRecordAddition(dimensionValue);
		dimensions[size] = dimensionValue;
		System.arraycopy(values, 0, // to array
		bitArrayMeasures, size * gmf.getMeasures().size(), values.length);
		size++;
	}

	public void addAggregate(int [] dimValues, double[] values,
			int[] measIndex) 
	{
		validateRecordAddition(dimValues);
		System.arraycopy(dimValues, 0, // to array
				dimensions, size * getNumberOfDimensions(), dimValues.length);
		// Each value goes to the column named by measIndex; slots not named keep what the array
		// held, which is zero in newly allocated storage.
		for (int i = 0; i < values.length; i++) {
			measures[size * gmf.getMeasures().size() + measIndex[i]] = values[i];
		}
		size++;
	}

	public void addAggregate(int [] dimValues, ByteBuffer[] values,
			int[] measIndex) 
	{
		validateRecordAddition(dimValues);
		System.arraycopy(dimValues, 0, dimensions, size * getNumberOfDimensions(),
				dimValues.length);
		for (int i = 0; i < values.length; i++) {
			// Same scatter as the double form; slots not named stay as they were, which is null in
			// new storage.
			bitArrayMeasures[size * gmf.getMeasures().size() + measIndex[i]] = values[i];
		}
		size++;
	}

	public int addRecord(IRecord srcRecord) 
	{
		Collection<Integer> dimVals = srcRecord.getDimensionValues();
		try {
			int maxNumberOfRecords = getMaxNumberOfRecords();       
			// resize as needed
			if (size >= maxNumberOfRecords || size == 0) {
				maxNumberOfRecords += tableSizeIncrement;
				tableSizeIncrement = tableSizeIncrement * 2;
				
				// Keeps the old arrays and count, because init replaces the arrays and sets size
				// to zero.
				double[] backMeasures = this.measures;
				ByteBuffer[] backBitArrayMeasures = this.bitArrayMeasures;
				int[] backDimensions = this.dimensions;
				int backSize = this.size;
				boolean isDoubleDataType = (Utility.isDoubleDataType(gmf.getMeasures()));
				init(gmf.getDimensions(), gmf.getMeasures(),
						maxNumberOfRecords);
				size = backSize;
				
				// Old rows land at the same offsets because the row width is unchanged; the new
				// tail stays zero or null.
				System.arraycopy(backDimensions, 0, dimensions, 0, backDimensions.length);
				if (isDoubleDataType) {
					System.arraycopy(backMeasures, 0, measures, 0, backMeasures.length);
				} else {
					System.arraycopy(backBitArrayMeasures, 0, bitArrayMeasures, 0, backBitArrayMeasures.length);
				}
			}
			// Unboxes the record's dimension values into the int[] form that addAggregate
			// validates.
			int [] dimInts = new int[dimVals.size()];
			int i = 0;
			for (Integer j : dimVals) {
				dimInts[i++] = j;
			}

			ArrayList<IMeasure> measures = Lists.newArrayList(getMeasures());
			// The new row takes the values Utility builds for these measures, not srcRecord's own
			// measure values.
			if (Utility.isDoubleDataType(gmf.getMeasures())) {
				addAggregate(dimInts,  Utility.createInitialisedDoubleArray(measures));
			} else {
				addAggregate(dimInts,  Utility.createInitialisedByteBuffer(measures));
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			// Array overflows are rethrown as IllegalStateException, with the table size, capacity
			// and dimension values added for debugging.
			StringBuilder buf = new StringBuilder();
			buf.append("[gmf =").append(gmf.toString());
			buf.append(", tableSize=").append(size);
			buf.append(", dimensions=").append((dimVals != null) ? toString(dimVals, dimVals.size()) : null);
			buf.append(", maxSize=").append(getMaxNumberOfRecords());
			buf.append("]");
			throw new IllegalStateException("Error while adding record to table"
					+ " Debug info: " + buf.toString(), ex);
		}

		// Index of the record just appended.
		return size - 1;
	}

	/**
	 * Joins at most maxLen elements as "[a, b, ...]".
	 */
	private String toString(Collection<?> collection, int maxLen) 
	{
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int i = 0;
		for (Iterator<?> iterator = collection.iterator(); iterator.hasNext()
				&& i < maxLen; i++) {
			if (i > 0)
				builder.append(", ");
			builder.append(iterator.next());
		}
		builder.append("]");
		return builder.toString();
	}

	public IRecord iterator(int startIndex, int endIndex) 
	{
		return new Record(startIndex, endIndex);
	}

	public int getNumberOfRecords() 
	{
		return size;
	}

	public String dump(String filename) 
	{
		// Output goes to filename.startTime.endTime.csv, and the absolute path of that file is
		// returned.
		String outputFilename = filename + "." + startTime + "." + endTime + ".csv";
		File outFile = new File(outputFilename);
		filename = outFile.getAbsolutePath();
		Joiner joiner = Joiner.on(',');
		PrintStream out = null;
		try {
			out = new PrintStream(new FileOutputStream(outFile));
			// Header row lists dimension names followed by measure names.
			out.println(joiner.join(Iterables.concat(getDimensions(),
					getMeasures())));
			int numberOfMeasures = gmf.getMeasures().size();
			for (int i = 0; i < getNumberOfRecords(); i++) {
				// Reads only the double measures array.
				double[] measuresArray = new double[numberOfMeasures];
				for (int j = 0; j < numberOfMeasures; j++) {
					measuresArray[j] = measures[i
							* numberOfMeasures + j];
				}
				Integer[] dimIds = new Integer[getNumberOfDimensions()];
				for (int j = 0; j < getNumberOfDimensions(); j++) {
					dimIds[j] = dimensions[i * getNumberOfDimensions()
							+ j];
				}
				// Each record prints its dimension ids as one Arrays.toString line; when there are
				// measures, a second line follows that starts with a comma.
				out.println(Arrays.toString(dimIds));

				if (measuresArray.length > 0) 
					out.println("," + Arrays.toString(measuresArray));
			}
		} catch (IOException e) {
			// FileOutputStream's FileNotFoundException is an IOException, so a file that can't be
			// opened is reported here as well.
			throw new IllegalStateException("Error while dumping to " + filename,
					e);
		} finally {
			// Closes the stream whether or not writing succeeded.
			if (out != null)
				out.close();
		}
		return filename;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("AggrTableImpl[");
		sb.append(super.toString());
		sb.append(']');
		return sb.toString();
	}

	/**
	 * View over rows of the enclosing table that reads and writes the shared arrays directly, so
	 * setMeasureValue changes the table itself.
	 */
	public class Record extends AbstractRecord 
	{
		private Record(int startIndex, int noOfRecords) 
		{
			super(startIndex, noOfRecords);
		}

		protected Table getTable() 
		{
			return AggrTableImpl.this;
		}

		public int getDimensionValue(int dimensionIndex) 
		{
			return AggrTableImpl.this.dimensions[getMappedDimIndex(dimensionIndex)];
		}

		public double getAggrMeasureValue(int measureIndex)
		{
			return AggrTableImpl.this.measures[getMappedMeasureIndex(measureIndex)];
		}

		public ByteBuffer getBitArrayAggrMeasureValue(int measureIndex) {
			return AggrTableImpl.this.bitArrayMeasures[getMappedMeasureIndex(measureIndex)];
		}

		public void setMeasureValue(int measureIndex, double value) {
			AggrTableImpl.this.measures[getMappedMeasureIndex(measureIndex)] = value;
		}

		public void setMeasureValue(int measureIndex, ByteBuffer value) {
			AggrTableImpl.this.bitArrayMeasures[getMappedMeasureIndex(measureIndex)] = value;
		}

		public Collection<Integer> getDimensionValues() {
			// Copies the current row, starting at index*dimSize, into a new array, so the returned
			// list is separate from the table's storage.
			int dimSize = getNumberOfDimensions();
			int[] dims = new int[dimSize];
			System.arraycopy(AggrTableImpl.this.dimensions, index * dimSize, dims, 0, dimSize);
			return FastInts.asList(dims);
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(super.toString());
			builder.append(", measures=[");
			// Lists measure values only for double data; ByteBuffer tables print an empty list.
			if(Utility.isDoubleDataType(getMeasures())) {
				int numberOfMeasures = getMeasures().size();
				for (int i = 0; i< numberOfMeasures; i++) {
					builder.append(getAggrMeasureValue(i));

					if(i < numberOfMeasures - 1) {
						builder.append(",");
					}
				}
			}

			builder.append("]]");
			return builder.toString();
		}
	}

	public Table getAggregatedTable() 
	{
		// An aggregate table is returned as its own aggregated table.
		return this;
	}

	public Table createCopyTable(double[] measures, Collection<IMeasure> dstMeasureNames)
	{
		AggrTableImpl copyTable = createCopyTable(dstMeasureNames);
		// The caller's array becomes the copy's measure storage and is read with the row-major
		// layout, one slot per destination measure.
		copyTable.measures = measures;
		return copyTable;
	}

	public Table createCopyTable(ByteBuffer[] measures, Collection<IMeasure> dstMeasureNames) 
	{
		AggrTableImpl copyTable = createCopyTable( dstMeasureNames);
		copyTable.bitArrayMeasures = measures;
		return copyTable;
	}

	private AggrTableImpl createCopyTable( Collection<IMeasure> dstMeasureNames)
	{
		// A null dstMeasureNames keeps this table's measures; the dimension array is shared by
		// reference, so changes to dimension values in either table show in both.
		AggrTableImpl copyTable = new AggrTableImpl( this.getDimensions(), dstMeasureNames == null ? this.getMeasures() : dstMeasureNames , this.getDataTimeGranularity() ,startTime, endTime);
		copyTable.dimensions = this.dimensions;
		copyTable.size = this.size;
		return copyTable;
	}
	
	@Override
	public boolean isAggregate() {
		return true;
	}
}
