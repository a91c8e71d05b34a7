/*
 * Holds a timeseries query result as a table of integer-keyed rows, where each dimension cell
 * holds one value and each measure cell holds an array with one entry per sample time.
 * initializeTableTimeseries fills the table from an indexed table. mergeData and the overridden
 * addMeasure, computeAggregate and getInitializedValue let the base class combine tables slot by
 * slot. convertToTimseriesResponse turns the rows into a response. sampleTimes is the shared axis:
 * measure arrays must match its length, and it is externalized together with the invalid flag.
 */
package com.welmerix.rubix.query.data;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.MeasureConstants;
import com.welmerix.rubix.query.IDimensionValueTransformer;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.TimeseriesResponse;
import com.welmerix.rubix.query.TimeseriesResultSet;
import com.welmerix.rubix.util.Utility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TimeseriesTableData extends AbstractTableData {

	/**
	 * Timestamps of the samples; index k of a measure array belongs to sampleTimes[k]. It is null
	 * on a newly constructed instance until it is set, initialized or adopted in mergeData.
	 */
	private long[] sampleTimes;
	
	private boolean isInvalidData = false;
	
	// join point describing mergeData, used for logging through the Logger aspect
	private static final JoinPoint.StaticPart MERGE_DATA_JOIN_POINT = createMergeDataJoinPoint();
	
	public long[] getSampleTimes() {
		return sampleTimes;
	}

	public void setSampleTimes(long[] sampleTimes) {
		this.sampleTimes = sampleTimes;
	}

	/**
	 * Rebuilds the internal table from indexedTable with one row per record, numbered from 0 in
	 * iteration order, and one column per dimension and measure. Dimension columns are keyed by
	 * the generic dimension that the map gives for each table dimension. Sample times are read
	 * from the first record only.
	 */
	public void initializeTableTimeseries(com.welmerix.rubix.cds.Table indexedTable,
			Map<IDimension, IGenericDimension> dimensions) {
		
		Collection<IDimension> dim = indexedTable.getDimensions();
		Collection<IMeasure> measures = indexedTable.getMeasures();
		// Measures accumulate across calls; the set drops repeats and keeps insertion order.
		if(measureSet == null)
			measureSet = new LinkedHashSet<IMeasure>();
		for(IMeasure measure : measures)
			measureSet.add(measure);
			
		internalTable = (Table) DenseTable.create(indexedTable.getNumberOfRecords(), 
				dim.size() + measures.size());
		
		sampleTimes = new long[0];
		//it might happen the responsemeaure are completely invalid. so in that case sampletimes will be empty.  
		if(indexedTable.getNumberOfRecords() > 0) {
			// This iterator is used only to read the first record's sample times; the copy loop
			// below opens a fresh one.
			sampleTimes = indexedTable.iterator(0, indexedTable.getNumberOfRecords()).next().getSampleTimes();
			IRecord iter = indexedTable.iterator(0, indexedTable.getNumberOfRecords());
			int i = 0;
			// This is decided once for the whole measure collection, so every measure takes the
			// same branch in every row.
			boolean isDoubleDataType = Utility.isDoubleDataType(measures);
			while(iter.hasNext()) {
				IRecord record = iter.next();
				for(IDimension dimension : dim) {
					internalTable.put(i, dimensions.get(dimension), record.getDimensionValue(dimension));					
				}
				
	
				for(IMeasure mea : measures){
					if(isDoubleDataType)
						internalTable.put(i, mea,record.getMeasureValues(indexedTable.getIndexForMeasure(mea))); 
					else {
						// Non-double measures are stored as byte[][], one array per sample, taken
						// from each buffer's backing array.
						ByteBuffer[] buffers = record.getBitArrayMeasureValues(indexedTable.getIndexForMeasure(mea));
						byte[][] bitArrayMeasures = new byte[buffers.length][];
						int bufferIndex = 0;
	
						for(ByteBuffer buf : buffers)
							bitArrayMeasures[bufferIndex++] = buf.array();
						internalTable.put(i, mea,bitArrayMeasures); 
					}
				}
				i++;
			}
		}
		granularity = indexedTable.getDataTimeGranularity();
	}
	
	/**
	 * Builds one result per row, with dimension values in responseDimensions order and one list
	 * per kept measure. Only double- and string-typed measures are kept, so byte-array measures
	 * never appear in the response. sampleTimes must be non-null here.
	 */
	public TimeseriesResponse convertToTimseriesResponse(
			Set<IGenericDimension> responseDimensions,
			Set<IMeasure> measures) {
		Set<Integer> rows = (Set<Integer>) internalTable.rowKeySet();
		List<IGenericDimension> dimList = Lists.newArrayList(responseDimensions);
		List<IMeasure> measureList = Lists.newArrayList(
				Sets.filter(measures, new Predicate<IMeasure>() {

					public boolean apply(IMeasure input) {
						if(Utility.isDoubleDataType(input) || Utility.isStringDataType(input))
							return true;
						return false;
					}
				
				}));
		List<TimeseriesResultSet> resultSetList = new ArrayList<TimeseriesResultSet>();
		for(Integer rowId : rows) {
			List<Object> dimValueList = new ArrayList<Object>();
			List<Object> measureValueList = new ArrayList<Object>();
			for (IMeasure iMeasure : measureList) {
				List<Object> list = new ArrayList<Object>();
				Object timeseriesData =  internalTable.get(rowId, iMeasure);
				// Both forms occur because computeAggregate returns double[] while addMeasure
				// stores Object[]; each form is unpacked into the same boxed list.
				if(timeseriesData instanceof double[])
					for(double n : (double[])timeseriesData)						
						list.add(n);
				else
					for(Object n : (Object[])timeseriesData)						
						list.add(n);
				measureValueList.add(list);
			}
			for (IGenericDimension idimension : dimList) {
				dimValueList.add(internalTable.get(rowId, idimension));
			}
			TimeseriesResultSet resultSet = new TimeseriesResultSet(dimValueList, measureValueList);
			resultSetList.add(resultSet);
		}
		List<Long> timeStampsList = new ArrayList<Long>(sampleTimes.length);
		for(long n : sampleTimes){
			timeStampsList.add(n);
		}
		TimeseriesResponse response = new TimeseriesResponse(dimList, measureList, timeStampsList);
		response.setResults(resultSetList);
		return response;
	}

	@Override
	public void mergeData(AbstractTableData tableData) {
		JoinPoint point = Factory.makeJP(MERGE_DATA_JOIN_POINT, this, this, tableData);
		try {
			Logger.aspectOf().logSelfBefore(point);
			// If this table has no sample times, for example an invalid instance merged with a
			// filled one, it adopts the other table's before the base merge, so per-slot
			// initialization sees the right length. tableData must be a TimeseriesTableData or the
			// cast fails.
			if(this.sampleTimes == null || this.sampleTimes.length == 0)
				this.sampleTimes = ((TimeseriesTableData) tableData).sampleTimes;
			super.mergeData(tableData);
		} finally {
			Logger.aspectOf().logSelfAfter(point);
		}
	}

	/**
	 * Passes val through the transformer in the form the cached measure's type calls for. A
	 * Double-typed cached measure has val turned into Double[] first, any other cached type
	 * expects byte[][], and with no cached measure val must already be Object[].
	 */
	@Override
	protected void addMeasure(IMeasure iMeasure, IDimensionValueTransformer temp, Integer rowKey, 
			Object val, IMeasure correspondingCachedMeasure) {
		Object[] measureValues = null;
		if(correspondingCachedMeasure != null) {
			if(correspondingCachedMeasure.getDataType().equals(Double.class)) {
				Double[] mValsObject = Utility.getDoubleArray(val);
				measureValues = temp.convertTo(rowKey, mValsObject);
			}
			else {
				measureValues = temp.convertTo(rowKey, (byte[][]) val);
			}
		}else
			measureValues = temp.convertTo(rowKey, (Object[]) val);
		// A null conversion is stored as an empty array, so readers of the cell can always iterate
		// it.
		if(measureValues == null)
			measureValues = new Object[0];
			internalTable.put(rowKey, iMeasure, measureValues);
		
	}

	/**
	 * Combines two per-sample arrays slot by slot into a new array. Byte-array measures use the
	 * binary function's vertical combine; other measures use the aggregation function in a
	 * vertical merge context. Both arrays must have equal length, meaning the tables share sample
	 * times, or a RuntimeException is thrown.
	 */
	@Override
	protected Object computeAggregate(IMeasure measure, Object existingValue, Object currentValue, 
			Collection<IGenericDimension> dimensions,
			Collection<?> dimensionValues) {

		if(Utility.isByteArrayMeasure(measure)) {
			byte[][] existingValues = (byte[][]) existingValue;
			byte[][] currentValues = (byte[][]) currentValue;
			if(existingValues.length != currentValues.length)
				throw new RuntimeException("Error merging Timeseriestable: sample times are not same for both the tables");
			byte[][] newValues = new byte[existingValues.length][];
			for(int i=0;i<existingValues.length;i++) {
				ByteBuffer buf = measure.getBinaryFunction().computeVertical(
						Utility.byteArrayToByteBuffer(existingValues[i]), 
						Utility.byteArrayToByteBuffer(currentValues[i]), null);
				newValues[i] = Utility.byteBufferToByteArray(buf);
			}
			return newValues;
		}
		
		double[] existingValues = (double[]) existingValue;
		double[] currentValues = (double[]) currentValue;
		if(existingValues.length != currentValues.length)
			throw new RuntimeException("Error merging Timeseriestable: sample times are not same for both the tables");
		double[] newValues = new double[existingValues.length];
		double unknown = MeasureConstants.UNKNOWN_MEASURE.getValue();
		
		for(int i=0;i<existingValues.length;i++) {
			// a sample one side lacks (the completer's UNKNOWN_MEASURE) takes the other side's value
			if(existingValues[i] == unknown || currentValues[i] == unknown) {
				// Example: existing [5, U] and current [U, 3] give [5, 3]; when both slots are U,
				// the result stays U.
				newValues[i] = existingValues[i] == unknown ? currentValues[i] : existingValues[i];
				continue;
			}
			newValues[i] = measure.getAggregationFunction().compute(existingValues[i], 
					currentValues[i], new AggregationContext(
							dimensionValues, dimensions, DataMergeType.VERTICAL, false));
		}
		return newValues;
	}

	/**
	 * @return the isInvalidData
	 */
	public boolean isInvalidData() {
		return isInvalidData;
	}

	public void markDataInvalid() {
		this.isInvalidData = true;
	}

	/**
	 * The returned instance is flagged invalid and its sampleTimes is still null.
	 */
	public static TimeseriesTableData newInvalidTimeseriesTableData() {
		TimeseriesTableData tableData = new TimeseriesTableData();
		tableData.markDataInvalid();
		return tableData;
	}
	
	/**
	 * Builds a starting array with one init value per sample time, so sampleTimes must be set
	 * first. Double measures get the aggregation function's init value in each slot; other
	 * measures get the binary function's init buffer as bytes.
	 */
	@Override
	public Object getInitializedValue(IMeasure measure) {
		int length = getSampleTimes().length;
		Object initValue = null;
		if(Utility.isDoubleDataType(measure)) {
			double[] values = new double[length];
			for(int i=0;i<length;i++) {
				values[i] = measure.getAggregationFunction().init();
			}
			initValue = values;
		}
		else {
			byte[][] bitArrayMeasures = new byte[length][];
			for(int i=0;i<length;i++) {
				bitArrayMeasures[i] = measure.getBinaryFunction().init().array();
			}
			initValue = bitArrayMeasures;
		}
		return initValue;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TimeseriesTableData [isInvalidData=");
		builder.append(isInvalidData);
		builder.append(", sampleTimes=");
		// Arrays.toString prints a null sampleTimes as null instead of failing.
		builder.append(Arrays.toString(sampleTimes));
		builder.append(super.toString());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @see com.welmerix.rubix.query.data.AbstractTableData#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in the order writeExternal writes them: sample times, the invalid flag,
		// then the base class state.
		sampleTimes = (long[]) in.readObject();
		isInvalidData = in.readBoolean();
		super.readExternal(in);
	}

	/**
	 * @param out
	 * @throws IOException
	 * @see com.welmerix.rubix.query.data.AbstractTableData#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(sampleTimes); 
		out.writeBoolean(isInvalidData);
		super.writeExternal(out);
	}
	
	/**
	 * Describes mergeData(AbstractTableData) as a method-execution join point, giving its
	 * declaring type, parameter and void return.
	 */
	private static JoinPoint.StaticPart createMergeDataJoinPoint() {
		Factory factory = new Factory("TimeseriesTableData.java", TimeseriesTableData.class);
		return factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "mergeData", "com.welmerix.rubix.query.data.TimeseriesTableData",
						"com.welmerix.rubix.query.data.AbstractTableData", "tableData", "", "void"), 163);
	}
	
}
