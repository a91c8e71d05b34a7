/*
 * Stores one record in maps: dimensions keyed by IDimension, and measures keyed by IMeasure as
 * either double arrays or ByteBuffer arrays, with one slot per sample time. The copy constructor
 * fills dimensions, then sample times, then measures. The measure arrays are sized from the sample
 * count already copied, so that order matters. Index-based IRecord methods and the Iterator
 * methods throw UnsupportedOperationException, so callers must look values up by IDimension or
 * IMeasure.
 */
package com.welmerix.rubix.core;

import com.google.common.primitives.Longs;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.util.FastInts;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Record implements IRecord {
	/**
	 * A HashMap keeps no insertion order, so getDimensions and getDimensionValues() iterate in
	 * hash order.
	 */
	private Map<IDimension, Integer> dimensions = new HashMap<IDimension, Integer>();
	private Map<IMeasure, double[]> measures;
	private Map<IMeasure, ByteBuffer[]> bitArrayMeasures;
	/**
	 * Its size is the number of samples, and every measure array is copied to that length.
	 */
	private List<Long> sampleTime = new ArrayList<Long>();

	public Record() {
		measures = new HashMap<IMeasure, double[]>();
		bitArrayMeasures = new HashMap<IMeasure, ByteBuffer[]>();
	}

	public Record(IRecord record) {
		this();
		copyDimensions(record);
		// Must come before the measure copy, since copyMeasures sizes each array with
		// getNumberOfSamples.
		copySampleTimes(record);
		// A Record source is read through its maps directly, because Record.getIndexForMeasure
		// throws and the generic copy needs it.
		if(record instanceof com.welmerix.rubix.core.Record) {
			copyMeasures((com.welmerix.rubix.core.Record)record);
		} else {
			copyMeasures(record);
		}
	}

	public void copyDimensions(IRecord record) {
		for (IDimension od : record.getDimensions()) {
			putDimension(od, record.getDimensionValue(od));
		}
	}
	
	/**
	 * Copies only the listed dimensions. For a Record source, a dimension it lacks is stored as
	 * Integer.MIN_VALUE.
	 */
	public void copyDimensions(IRecord record, Collection<IDimension> dims) {
		for (IDimension od : dims) {
			putDimension(od, record.getDimensionValue(od));
		}
	}

	/**
	 * Appends to the times already held and keeps duplicates.
	 */
	public void copySampleTimes(IRecord record) {
		for (long st : record.getSampleTimes()) {
			sampleTime.add(st);
		}
	}

	/**
	 * n is this record's sample count, not the source's, so each source array must hold at least n
	 * values or arraycopy throws IndexOutOfBoundsException. One type check over all measures
	 * chooses the double or ByteBuffer path for every measure.
	 */
	public void copyMeasures(IRecord record) {
		int n = getNumberOfSamples();
		boolean isDoubleMeasureType = Utility.isDoubleDataType(record.getMeasures());
		for (IMeasure om : record.getMeasures()) {
			int measureIndex = record.getIndexForMeasure(om);
			if (isDoubleMeasureType) {
				double[] ms = new double[n];
				double[] measureValues = record.getMeasureValues(measureIndex);
				System.arraycopy(measureValues, 0, ms, 0, n);
				putMeasure(om, ms);
			} else {
				ByteBuffer[] ms = new ByteBuffer[n];
				ByteBuffer[] oldValues = record.getBitArrayMeasureValues(measureIndex);
				// Copies references only, so the new record shares the source's ByteBuffer
				// objects.
				System.arraycopy(oldValues, 0, ms, 0, n);
				putMeasure(om, ms);
			}
		}
	}
	
	public void copyMeasures(com.welmerix.rubix.core.Record record) {
		int n = getNumberOfSamples();
		boolean isDoubleMeasureType = Utility.isDoubleDataType(record.getMeasures());
		for (IMeasure om: record.getMeasures()) {
			if (isDoubleMeasureType) {
				double[] ms = new double[n];
				double[] measureValues = record.measures.get(om);
				System.arraycopy(measureValues, 0, ms, 0, n);
				putMeasure(om, ms);
			} else {
				ByteBuffer[] ms = new ByteBuffer[n];
				ByteBuffer[] oldValues = record.bitArrayMeasures.get(om);
				// As above, only the references are copied, so the buffers themselves are shared
				// with the source record.
				System.arraycopy(oldValues, 0, ms, 0, n);
				putMeasure(om, ms);
			}
		}
	}

	public void putDimension(IDimension od, Integer value) {
		// A second put for the same dimension replaces the earlier value.
		dimensions.put(od, value);
	}

	public void putMeasure(IMeasure om, double[] values) {
		measures.put(om, values);
	}

	public void putMeasure(IMeasure om, ByteBuffer[] values) {
		bitArrayMeasures.put(om, values);
	}

	@Override
	public Collection<IDimension> getDimensions() {
		return dimensions.keySet();
	}

	@Override
	public Collection<IMeasure> getMeasures() {
		
		// Returns the ByteBuffer measures only when no double measure exists. If both maps hold
		// entries, only the double ones are reported.
		return (measures.isEmpty())?bitArrayMeasures.keySet():measures.keySet();
	}
	
	public int getDimensionValue(IDimension dimension) {
		Integer val = dimensions.get(dimension);
		// A missing dimension reads as Integer.MIN_VALUE instead of failing.
		if (val == null) {
			val = Integer.MIN_VALUE;
		}
		return val;
	}
	
	@Override
	public Collection<Integer> getDimensionValues(ArrayList<IDimension> dimNames) {
		int[] dimValues = new int[dimNames.size()];
		for (int i=0; i< dimNames.size(); i++) {
			IDimension dimName = dimNames.get(i);
			Integer value = dimensions.get(dimName);
			if(value == null){
				throw new NullPointerException("got null value for dimension "+ dimName + ". Dimensions present in this record "+dimensions.keySet());
			}
			dimValues[i]= value;
		}
		return FastInts.asList(dimValues);
	}
	
	public double getMeasureValue(IMeasure measure, int sampleTimeIndex){
		// An unknown measure throws NullPointerException, and an index of n or more throws
		// ArrayIndexOutOfBoundsException.
		return measures.get(measure)[sampleTimeIndex];
	}
	
	public double[] getMeasureValues(IMeasure measure) {
		// Returns the stored array itself, so writes to it change this record.
		return measures.get(measure);
	}
	

	@Override
	public ByteBuffer getBitArrayMeasureValue(IMeasure measure, int sampleTimeIndex) {
		return bitArrayMeasures.get(measure)[sampleTimeIndex];
	}
	
	public ByteBuffer[] getBitArrayMeasureValue(IMeasure measure) {
		// Returns the stored array itself, not a copy.
		return bitArrayMeasures.get(measure);
	}

	public long getSampleTime(int i) {
		return sampleTime.get(i);
	}

	public int getNumberOfSamples() {
		return sampleTime.size();
	}

	@Override
	public Collection<Integer> getDimensionValues() {
		// A live view in hash order, not tied to any dimension list.
		return dimensions.values();
	}

	/***
	 * Methods from the old interface
	 */
	

	@Deprecated
	public int getDimensionValue(int index) {
		// Values live in maps keyed by object, so there is no position to look up by index.
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Deprecated
	public double getMeasureValue(int measureIndex,
			int sampleTimeIndex) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Deprecated
	public double[] getMeasureValues(int measureIndex) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	public long[] getSampleTimes() {
		// Builds a new array on each call, so changing it leaves the record untouched.
		return Longs.toArray(sampleTime);
	}

	@Deprecated
	public ByteBuffer getBitArrayMeasureValue(
			int measureIndex, int sampleTimeIndex) {
		throw new UnsupportedOperationException("Method not supported...");
	}


	@Deprecated
	public ByteBuffer[] getBitArrayMeasureValues(int measureIndex) {
		throw new UnsupportedOperationException("Method not supported...");
	}


	public int getNumberOfDimensions() {
		return dimensions.size();
	}


	@Deprecated
	public int getIndexForDimension(IDimension dimension) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Deprecated
	public int getIndexForMeasure(IMeasure measure) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Deprecated
	public Map<IDimension, Integer> getFilterMap() {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Deprecated
	public void setMeasureValue(int measureIndex, int sampleTimeIndex,
			double value) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Deprecated
	public void setMeasureValue(int measureIndex, double[] values) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Deprecated
	public void setMeasureValue(int measureIndex, ByteBuffer value) {
		throw new UnsupportedOperationException("Method not supported...");

	}

	@Deprecated
	public void setMeasureValue(
			int measureIndex, int sampleTimeIndex,
			com.welmerix.rubix.cds.ByteBuffer value) {
		throw new UnsupportedOperationException("Method not supported...");

	}

	@Deprecated
	public void setMeasureValue(int measureIndex,
			com.welmerix.rubix.cds.ByteBuffer[] values) {
		throw new UnsupportedOperationException("Method not supported...");

	}

	public void setSampleTimes(long[] sampleTimeValues) {
		// Longs.asList gives a fixed-size list backed by the given array. Later writes to that
		// array show through here, and a later copySampleTimes, which adds, throws
		// UnsupportedOperationException.
		sampleTime = Longs.asList(sampleTimeValues);
	}

	@Deprecated
	public void setMeasureValue(int index, double value) {
		throw new UnsupportedOperationException("Method not supported...");

	}

	@Deprecated
	public double getAggrMeasureValue(int measureIndex) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Deprecated
	public ByteBuffer getBitArrayAggrMeasureValue(
			int measureIndex) {
		throw new UnsupportedOperationException("Method not supported...");
	}
	



	@Deprecated
	public boolean hasNext() {
		// Iteration is not supported, so a Record cannot be walked as an Iterator.
		throw new UnsupportedOperationException("Method not supported...");
	}



	@Deprecated
	public IRecord next() {
		throw new UnsupportedOperationException("Method not supported...");
	}



	@Deprecated
	public void remove() {
		throw new UnsupportedOperationException("Method not supported...");
	}
	
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("Record [dimensions=");
		builder.append(dimensions);
		builder.append(", numberOfSamples=");
		int numberOfSamples = getNumberOfSamples();
		builder.append(numberOfSamples);
		builder.append(", sampleTime=");
		builder.append(Utility.toString(sampleTime, 10));
		builder.append(", measures=");
		builder.append(Utility.toString(measures, 10));
		builder.append(", bitArraymeasures=");
		builder.append(Utility.toString(bitArrayMeasures, 10));
		builder.append("]");
		return builder.toString();
		
		
	}
}
