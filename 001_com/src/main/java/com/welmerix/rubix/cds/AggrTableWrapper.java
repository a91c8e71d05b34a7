/*
 * Holds an aggregated table as two flat lists: dimension values laid out record after record, and
 * measure values laid out the same way. Measures are kept either as doubles or as ByteBuffer
 * values, as chosen in init. Rows come in through addRecord, setAggregate, appendTable or
 * mergeTable; mergeTable folds an incoming row into a stored row with the same dimension tuple,
 * using each measure's aggregation function. The inner Record cursor reads and writes those lists,
 * and copies made by createCopyTable share the dimension list but take new measures.
 */
package com.welmerix.rubix.cds;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class AggrTableWrapper extends AbstractMetaTable implements TableWrapper {

	/**
	 * Dimension values of all records back to back; with d dimensions, record r holds positions
	 * r*d to r*d+d-1.
	 */
	private List<Integer> dims;
	/**
	 * Double measure values, m per record starting at r*m; init leaves this unset when the
	 * measures are not doubles.
	 */
	private List<Double> measures;
	
	/**
	 * Non-double measure values in the same layout; init leaves this unset when the measures are
	 * doubles.
	 */
	private List<ByteBuffer> bitArrayMeasures;
	
	/**
	 * Set once in init and decides which of the two measure lists every method reads and writes.
	 */
	private boolean isMeasureTypeDouble;

	public AggrTableWrapper(long startTime, long endTime, GMsFBs gmf) {
		super(startTime, endTime, gmf);
		dims = new ArrayList<Integer>();
		init(gmf.getMeasures());
	}
	
	public AggrTableWrapper(Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames,
			TimeGranularity dataTimeGranularity, int maxNumberOfRecords, long startTime, long endTime) {
		super(dimensionNames, measureNames, dataTimeGranularity, startTime, endTime);
		dims = new ArrayList<Integer>();
		init(measureNames);
	}
	
	/**
	 * Leaves dims unset; createCopyTable assigns it right after construction.
	 */
	private AggrTableWrapper(Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames, TimeGranularity dataTimeGranularity, long startTime, long endTime) {
		super(dimensionNames, measureNames, dataTimeGranularity, startTime, endTime);
		init(measureNames);
	}

	private void init(Collection<IMeasure> measureNames) {
		isMeasureTypeDouble = Utility.isDoubleDataType(measureNames);
		if(isMeasureTypeDouble)
			measures = new ArrayList<Double>();
		else
			bitArrayMeasures = new ArrayList<ByteBuffer>();
	}
	
	/**
	 * The copy keeps dimensions, granularity and time range, and takes dstMeasureNames as its
	 * measures unless that is null. dims is the same list object, so rows appended to either table
	 * change the other's dimension values.
	 */
	private AggrTableWrapper createCopyTable(Collection<IMeasure> dstMeasureNames) {
		AggrTableWrapper copyTable = new AggrTableWrapper(getDimensions(), dstMeasureNames == null ? getMeasures() : dstMeasureNames, getDataTimeGranularity(), startTime, endTime);
		copyTable.dims = dims;
		return copyTable;
	}
	
	@Override
	public Table createCopyTable(double[] measures, Collection<IMeasure> dstMeasureNames) {
		AggrTableWrapper copyTable = createCopyTable(dstMeasureNames);
		// Doubles.asList and Arrays.asList give fixed-size views of the array, so values can be
		// set on the copy but rows cannot be added.
		copyTable.measures = Doubles.asList(measures);
		return copyTable;
	}
	
	@Override
	public Table createCopyTable(ByteBuffer[] measures, Collection<IMeasure> dstMeasureNames) {
		AggrTableWrapper copyTable = createCopyTable(dstMeasureNames);
		copyTable.bitArrayMeasures = Arrays.asList(measures);
		return copyTable;
	}

	/**
	 * Copies every record of the other table to the end. Each value is read by looking up this
	 * table's own dimension and measure objects in the source record, so columns follow this
	 * table's order.
	 */
	@Override
	public void appendTable(Table table) {
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		while(iter.hasNext()) {
			IRecord record = iter.next();
			for (IDimension dimension : getDimensions()) {
				dims.add(record.getDimensionValue(record.getIndexForDimension(dimension)));
			}
			if(isMeasureTypeDouble) {
				for (IMeasure iMeasure : getMeasures()) {
					measures.add(record.getAggrMeasureValue(record.getIndexForMeasure(iMeasure)));
				}
			} else {
				for (IMeasure iMeasure : getMeasures()) {
					bitArrayMeasures.add(record.getBitArrayAggrMeasureValue(record.getIndexForMeasure(iMeasure)));
				}
			}
		}
	}
	
	@Override
	public void mergeTable(Table table) {
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		// Maps each stored dimension tuple to its start offset in dims, so an incoming record is
		// found with one lookup; getDimensionValues returns a List, and List equality is by
		// content. If a tuple is stored twice, the later offset wins. The map is built once, so
		// rows appended during this call are not matched again.
		Map<List<Integer>, Integer> tuplesToPosition = new HashMap<List<Integer>, Integer>();
		int noOfDims = getDimensions().size();
		for (int dimIndex = 0; dimIndex < dims.size(); dimIndex += noOfDims) {
			List<Integer> subDimList = new ArrayList<Integer>(dims.subList(dimIndex, dimIndex + noOfDims));
			tuplesToPosition.put(subDimList, dimIndex);
		}
		while (iter.hasNext()) {
			IRecord record = iter.next();
			// An empty dims list means either no dimensions or no rows. Position 0 is then used,
			// but while no measures are stored the check below appends the record instead.
			Integer tuplePosition = dims.isEmpty() ? Integer.valueOf(0) : tuplesToPosition.get(record.getDimensionValues());
			if(null == tuplePosition || (CollectionUtils.isEmpty(measures) && CollectionUtils.isEmpty(bitArrayMeasures))) {
				for (IDimension dimension : getDimensions()) {
					dims.add(record.getDimensionValue(record.getIndexForDimension(dimension)));
				}
				if(isMeasureTypeDouble) {
					for (IMeasure iMeasure : getMeasures()) {
						measures.add(record.getAggrMeasureValue(record.getIndexForMeasure(iMeasure)));
					}	
				} else {
					for (IMeasure iMeasure : getMeasures()) {
						bitArrayMeasures.add(record.getBitArrayAggrMeasureValue(record.getIndexForMeasure(iMeasure)));
					}
				}
			} else {
				// Example: with 2 dimensions and 3 measures, a tuple starting at dims offset 4 is
				// record 2, whose measures sit at positions 6, 7 and 8.
				int recordIndex = tuplePosition == 0 ? 0 : tuplePosition/noOfDims;
				int noOfMeasures = getMeasures().size();
				int measureListIndex = recordIndex*noOfMeasures;
				int measureCounter = 0;
				for (IMeasure iMeasure : getMeasures()) {
					if(isMeasureTypeDouble) {
						// Double measures are combined by the measure's aggregation function, in a
						// VERTICAL context that carries the incoming record's dimensions.
						// Bit-array measures use the binary function's computeVertical with a null
						// context.
						measures.set(measureListIndex+measureCounter, iMeasure.getAggregationFunction().compute(measures.get(measureListIndex + measureCounter), record.getAggrMeasureValue(record.getIndexForMeasure(iMeasure)), new AggregationContext(record.getDimensionValues(), record.getDimensions(), DataMergeType.VERTICAL)));
					}
					else {
						bitArrayMeasures.set(measureListIndex+measureCounter, iMeasure.getBinaryFunction().computeVertical(bitArrayMeasures.get(measureListIndex + measureCounter), record.getBitArrayAggrMeasureValue(record.getIndexForMeasure(iMeasure)), null));
					}
					measureCounter++;
				}
			}
		}
	}
	
	@Override
	public int addRecord(IRecord srcRecord) {
		Collection<Integer> iDs = srcRecord.getDimensionValues();
		dims.addAll(iDs);
		for (IMeasure measure : getMeasures()) {
			if(isMeasureTypeDouble)
				measures.add(new Double(measure.getAggregationFunction().init()));
			else
				bitArrayMeasures.add(measure.getBinaryFunction().init());
		}
		return getNumberOfRecords() - 1;
	}

	/**
	 * Appends one row per entry, in the map's iteration order. Each key must hold one value per
	 * dimension and each array one value per measure, or later rows shift out of place. Works only
	 * for double measures, since init creates measures only then.
	 */
	public void setAggregate(Map<Collection<Integer>, double[]> aggregate) {
		for (Map.Entry<Collection<Integer>, double[]> entry : aggregate.entrySet()) {
			dims.addAll(entry.getKey());
			measures.addAll(Doubles.asList(entry.getValue()));
		}
	}
	
	/**
	 * Bit-array counterpart of setAggregate; it needs non-double measures, because init creates
	 * bitArrayMeasures only then.
	 */
	public void setAggregateBitArray(Map<Collection<Integer>, ByteBuffer[]> aggregate) {
		for (Map.Entry<Collection<Integer>, ByteBuffer[]> entry : aggregate.entrySet()) {
			dims.addAll(entry.getKey());
			Collections.addAll(bitArrayMeasures, entry.getValue());
		}
	}

	@Override
	public IRecord iterator(int start, int end) {
		return new Record(start, end);
	}

	@Override
	public int getNumberOfRecords() {
		// With no dimensions, the table has one row once any measure is stored and none before.
		// Otherwise the count is a division: 12 stored values over 3 dimensions give 4 rows.
		if(getNumberOfDimensions() == 0) {
			int numMeasures = 0;
			if(isMeasureTypeDouble) {
				numMeasures = measures.size();
			} else {
				numMeasures = bitArrayMeasures.size();
			}
			return numMeasures == 0 ? 0 : 1;
		}
		return dims.size() / getNumberOfDimensions();
	}

	@Override
	public String dump(String name) {
		// Writes a CSV named name.start.end.csv relative to the working directory and returns its
		// absolute path; an IOException is rethrown as IllegalStateException.
		String filename = name + "." + startTime + "." + endTime + ".csv";
		File file = new File(filename);
		filename = file.getAbsolutePath();
		Joiner joiner = Joiner.on(',');
		PrintStream out = null;
		try {
			out = new PrintStream(new FileOutputStream(file));
			// The header lists dimensions and then measures, the same order used for each row
			// below.
			out.println(joiner.join(Iterables.concat(getDimensions(), getMeasures())));
			int numberOfMeasures = getMeasures().size();
			// Row width for dims is taken from gmf's dimension list, not from getDimensions().
			int dimLen = gmf.getDimensions().size();
			for (int i = 0; i < getNumberOfRecords(); i++) {
				List<Object> ms = Lists.newArrayList();
				if(isMeasureTypeDouble) {
					for (int j = 0; j < numberOfMeasures; j++) {
						ms.add(measures.get(i * numberOfMeasures + j));
					}
				} else {
					for (int j = 0; j < numberOfMeasures; j++) {
						ms.add(bitArrayMeasures.get(i * numberOfMeasures + j));
					}
				}
				List<Integer> rowDimensions = new ArrayList<Integer>();
				for (int j = 0; j < dimLen; j++) {
					rowDimensions.add(dims.get(i * dimLen + j));
				}
				out.println(joiner.join(Iterables.concat(rowDimensions, ms)));
			}
			return filename;
		} catch (IOException e) {
			throw new IllegalStateException("Error while dumping to " + filename, e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	@Override
	public Table getAggregatedTable() {
		return this;
	}

	/**
	 * Cursor over rows start to end. AbstractRecord turns a dimension or measure index into a
	 * position in the flat lists, and setMeasureValue writes straight into this table's lists.
	 */
	public class Record extends AbstractRecord {
		protected Record(int start, int end) {
			super(start, end);
		}

		protected Table getTable() {
			return AggrTableWrapper.this;
		}

		public int getDimensionValue(int index) {
			return dims.get(getMappedDimIndex(index));
		}

		public double getAggrMeasureValue(int index) {
			return measures.get(getMappedMeasureIndex(index));
		}
		
		public ByteBuffer getBitArrayAggrMeasureValue(int index) {
			return bitArrayMeasures.get(getMappedMeasureIndex(index));
		}
		
		public void setMeasureValue(int measureIndex, ByteBuffer value) {
			bitArrayMeasures.set(getMappedMeasureIndex(measureIndex), value);
		}
		
		public void setMeasureValue(int measureIndex, double value) {
			measures.set(getMappedMeasureIndex(measureIndex), value);
		}

		public Collection<Integer> getDimensionValues() {
			int dimSize = getNumberOfDimensions();
			List<Integer> dimensions = new ArrayList<Integer>(dimSize);
			// Copies the current row's tuple, from mapped index 0 up to the mapped index of the
			// dimension count, into a new list.
			dimensions.addAll(dims.subList(getMappedDimIndex(0), getMappedDimIndex(dimSize)));
			return dimensions;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(super.toString());
			builder.append(", measures=[");
			// Only double measures are printed; for bit-array tables the measures part stays
			// empty.
			if(Utility.isDoubleDataType(getMeasures())) {
				int numberOfMeasures = getMeasures().size();
				for (int i = 0; i < numberOfMeasures; i++) {
					builder.append(getAggrMeasureValue(i));
					if (i < numberOfMeasures - 1) {
						builder.append(",");
					}
				}
			} 	
			builder.append("]]");
			return builder.toString();
		}
	}

	@Override
	public boolean isAggregate() {
		return true;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AggrTableWrapper[");
		sb.append(super.toString());
		sb.append(']');
		return sb.toString();
	}
	
}
