/*
 * A cursor-style record over a Table, where one object is both the iterator and the current
 * record. It moves an index across the half-open range from start to end. Metadata calls
 * (dimensions, measures, index lookups, filter map) are forwarded to the table supplied by the
 * subclass. The getMappedDimIndex and getMappedMeasureIndex helpers turn the current index into
 * row-major offsets into flat value arrays. The record shows a single sample at the table's start
 * time. Per-sample getters and setters route to the aggregate versions, which throw unless
 * overridden.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.util.FastInts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class AbstractRecord implements IRecord {

	protected int index;
	protected int end;

	protected abstract Table getTable();
	
	/**
	 * start must not be negative, and end is exclusive: with start 2 and end 5, next() visits
	 * indices 2, 3 and 4.
	 */
	protected AbstractRecord(int start, int end){
		if(start < 0)
			throw new IllegalArgumentException("start expecting > 0 got " + start);
		this.end = end;
		// positioned before the first record; next() moves onto it
		this.index = start - 1;
	}
	
	@Override
	public int getNumberOfDimensions() {
		return getTable().getNumberOfDimensions();
	}

	@Override
	public Collection<IDimension> getDimensions() {
		return getTable().getDimensions();
	}

	@Override
	public Collection<IMeasure> getMeasures() {
		return getTable().getMeasures();
	}

	@Override
	public int getIndexForDimension(IDimension dimension) {
		return getTable().getIndexForDimension(dimension);
	}

	@Override
	public int getIndexForMeasure(IMeasure measure) {
		return getTable().getIndexForMeasure(measure);
	}

	@Override
	public Map<IDimension, Integer> getFilterMap() {
		return getTable().getFilterMap();
	}

	protected int getMappedDimIndex(int dimIndex) {
		// Row-major offset: with 3 dimensions, index 4 and dimIndex 1, the result is 4*3+1 = 13.
		return index * getNumberOfDimensions() + dimIndex;
	}
	
	protected int getMappedMeasureIndex(int measureIndex) {
		// The measure count is read from the table on every call, and the offset is computed the
		// same way as for dimensions.
		return index * getTable().getMeasures().size() + measureIndex;
	}

	@Override
	public boolean hasNext() {
		// True while index+1 < end; with end 5, once index reaches 4 there are no more records.
		if (index < end -1) {
			return true;
		}
		return false;
	}

	@Override
	public IRecord next() {
		if (hasNext()) {
			index++;
			// Returns this same object, so a reference kept from an earlier next() moves along
			// with the cursor rather than keeping an earlier record.
			return this;
		}
		throw new NoSuchElementException(end + " is the last Element");
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Remove operation not allowed");
	}

	@Override
	public double getAggrMeasureValue(int measureIndex) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public long[] getSampleTimes() {
		// Every record reports exactly one sample, taken from the table's start time;
		// getSampleTime below ignores its argument for the same reason.
		return new long[]{getTable().getStartTime()};
	}

	@Override
	public int getNumberOfSamples(){
		return 1;
	}
	
	@Override
	public long getSampleTime(int i){
		return getTable().getStartTime();
	}
	
	@Override
	public ByteBuffer[] getBitArrayMeasureValues(int measureIndex) {
		return new ByteBuffer[] {getBitArrayAggrMeasureValue(measureIndex)};
	}
	
	@Override
	public ByteBuffer getBitArrayAggrMeasureValue(int measureIndex) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public void setMeasureValue(int measureIndex, double value) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public void setMeasureValue(int measureIndex, ByteBuffer value) {
		throw new UnsupportedOperationException("Method not supported...");
		
	}

	@Override
	public void setMeasureValue(int measureIndex, int sampleTimeIndex,
			ByteBuffer value) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public void setMeasureValue(int measureIndex, ByteBuffer[] value) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public double getMeasureValue(int measureIndex, int sampleTimeIndex) {
		// sampleTimeIndex is ignored, because this record holds only the aggregate value.
		return getAggrMeasureValue(measureIndex);
	}

	@Override
	public double[] getMeasureValues(int measureIndex) {
		return new double[]{getAggrMeasureValue(measureIndex)};		
	}

	@Override
	public void setMeasureValue(int measureIndex, int sampleTimeIndex, double value) {
		setMeasureValue(measureIndex, value);
	}

	@Override
	public void setMeasureValue(int measureIndex, double[] value) {
		// Only value[0] is used; an empty array throws ArrayIndexOutOfBoundsException.
		setMeasureValue(measureIndex, value[0]);
	}

	@Override
	public void setSampleTimes(long[] sampleTimeValues) {
		throw new UnsupportedOperationException("Method not supported...");
	}


	@Override
	public int getDimensionValue(IDimension d) {
		return getDimensionValue(getIndexForDimension(d));
	}

	@Override
	public double getMeasureValue(IMeasure measure, int sampleTimeIndex) {
		return getMeasureValue(getIndexForMeasure(measure), sampleTimeIndex);
	}

	@Override
	public ByteBuffer getBitArrayMeasureValue(IMeasure measure, int sampleTimeIndex) {
		return getBitArrayMeasureValue(getIndexForMeasure(measure), sampleTimeIndex);
	}

	@Override
	public ByteBuffer getBitArrayMeasureValue(int measureIndex, int sampleTimeIndex) {
		return getBitArrayAggrMeasureValue(measureIndex);
	}

	@Override
	public Collection<Integer> getDimensionValues(
			ArrayList<IDimension> dimNames) {
		// Values come back in the order of dimNames, and each name is resolved to a table index
		// before the subclass's getDimensionValue(int) is called.
		int[] dims = new int[dimNames.size()];
		for(int i=0;i<dimNames.size();i++)
			dims[i] = getDimensionValue(getIndexForDimension(dimNames.get(i)));
		return FastInts.asList(dims);
	}
	
	@Override
	public String toString() {
		// Only dimension values are printed, comma-separated in index order: for example, "Record
		// [dimensions=[" followed by 7,3,9 and then "]".
		StringBuilder builder = new StringBuilder();
		builder.append("Record [dimensions=[");
		int numberOfDimensions = getNumberOfDimensions();
		for (int i = 0; i < numberOfDimensions; i++) {
			builder.append(getDimensionValue(i));
			if(i < numberOfDimensions - 1) {
				builder.append(",");
			}
		}
		builder.append("]");
		return builder.toString();
	}
}
