package com.welmerix.rubix.core;

import com.welmerix.rubix.cds.ByteBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/***
 * A cube is always sparse. A dense representation is used in absence of a
 * better design. Dimension Values are sorted, so as to (?)make sure that cubes
 * are comparable. Each dimension value is categorical in nature and associated
 * strings are resolved from user on demand. Integers correspond to explicitly
 * identified enums.<br>
 * Identifiers not in the range [0..maxVal] amount to undefined behavior.
 * Implementation could throw exception, return null or some constant. Caller
 * should make sure that all ids are within bounds before invoking methods taking
 * ids as inputs
 * 
 */
public interface IRecord extends Iterator<IRecord>{

	/***
	 * @param index
	 *            : the integer representation of the dimension
	 * @return the value for the corresponding dimension for the cube row
	 */
	public int getDimensionValue(int index);

	/***
	 * @param measureIndex
	 *            index for measure, post n-way join, this relates directly to
	 *            MeasureId
	 * @param sampleTimeIndex
	 *            index for sample time
	 * @return the value for the corresponding (measureid, sampleTime) pair
	 */
	public double getMeasureValue(int measureIndex, int sampleTimeIndex);

	/***
	 * @param measureIndex
	 *            the measureid for the required value
	 * @return the aggregated measure value across all dimensions for the given
	 *         row
	 */
	public double getAggrMeasureValue(int measureIndex);

	/***
	 * @param measureIndex
	 *            the measureid for the required value
	 * @return the unaggregated measure value across all dimensions for the
	 *         given row
	 */
	public double[] getMeasureValues(int measureIndex);

	/***
	 * @param sampleTimeIndex
	 *            the index of samplesTime
	 * @return the actual sample time corresponding to the index
	 */
	public long getSampleTime(int sampleTimeIndex);

	/***
	 * @return all sample times associated with the row
	 */
	public long[] getSampleTimes();

	/***
	 * @return Total number of sample times associated with the IRecord
	 */
	public int getNumberOfSamples();

	/***
	 * @param measureIndex
	 *            index for measure, post n-way join, this relates directly to
	 *            MeasureId
	 * @param sampleTimeIndex
	 *            index for sample time
	 * @return the value for the corresponding (measureid, sampleTime) pair
	 */
	public ByteBuffer getBitArrayMeasureValue(int measureIndex,
			int sampleTimeIndex);

	/***
	 * @param measureIndex
	 *            the measureid for the required value
	 * @return the unaggregated measure value across all dimensions for the
	 *         given row
	 */
	public ByteBuffer[] getBitArrayMeasureValues(int measureIndex);

	/***
	 * @param measureIndex
	 *            the measureid for the required value
	 * @return the aggregated measure value across all dimensions for the given
	 *         row
	 */
	public ByteBuffer getBitArrayAggrMeasureValue(int measureIndex);

	/***
	 * @return number of dimensions associated with this record
	 */
	public int getNumberOfDimensions();

	/***
	 * @return Collection of IDimension associates with this object
	 */
	public Collection<IDimension> getDimensions();

	/***
	 * @return Collection of IMeasure associates with this object
	 */
	public Collection<IMeasure> getMeasures();
	
	/***
	 * @return the dimension value for the provided dimension name
	 */
	public int getDimensionValue(IDimension dimension);
	
	/***
	 * @return the measure value for the provided measure name
	 */
	public double getMeasureValue(IMeasure measure, int sampleTimeIndex);
	
	/**
	 * Byte-buffer counterpart of getMeasureValue(IMeasure, int), for measures stored as bit arrays
	 * rather than doubles. sampleTimeIndex must lie in [0, getNumberOfSamples()); values outside
	 * that range are undefined behaviour, as the class doc says for ids. In Record, asking for a
	 * measure that has no bit-array values throws NullPointerException rather than returning null.
	 */
	public ByteBuffer getBitArrayMeasureValue(IMeasure measure,
			int sampleTimeIndex);
	
	/***
	 * @return the dimension value for the given array of dimension name 
	 */
	public Collection<Integer> getDimensionValues(ArrayList<IDimension> dimNames);
	
	/***
	 * @return the dimension Integer value in an array corresponding to every dimension as a part of Collection of IDimension
	 * associated with this record
	 */
	public Collection<Integer> getDimensionValues();

	/***
	 * @param dimension
	 *            the dimension
	 * @return the position of the dimension's value in an array of dimensions
	 */
	public int getIndexForDimension(IDimension dimension);

	/***
	 * @param measure
	 *            the measure
	 * @return the position of the measure's value in an array of measures
	 */
	public int getIndexForMeasure(IMeasure measure);

	/***
	 * @return the filtered representation of the Cube
	 */
	public Map<IDimension, Integer> getFilterMap();

	/***
	 * Method to set measure values
	 * 
	 * @param measureIndex
	 *            the index of the measure
	 * @param sampleTimeIndex
	 *            the index of sampleTime
	 * @param value
	 *            the new measure value
	 */
	public void setMeasureValue(int measureIndex, int sampleTimeIndex,
			double value);

	/***
	 * Method to set measure values
	 * 
	 * @param measureIndex
	 *            the index of the measure
	 * @param values
	 *            the new measure values to set the corresponding measureIndex
	 */
	public void setMeasureValue(int measureIndex, double[] values);

	/***
	 * Method to set sample times
	 * 
	 * @param sampleTimeValues
	 *            the new sample times
	 */
	public void setSampleTimes(long[] sampleTimeValues);

	/***
	 * Method to set measure value
	 * 
	 * @param index
	 *            the index of the measure
	 * @param value
	 *            the new measure value
	 */
	public void setMeasureValue(int index, double value);

	/***
	 * Method to set measure value
	 * 
	 * @param measureIndex
	 *            the index of the measure
	 * @param value
	 *            the new measure value to set the corresponding measureIndex
	 */
	public void setMeasureValue(int measureIndex, ByteBuffer value);

	/**
	 * Writes one sample's bit-array value. Both the measure index and the sample index must be in
	 * bounds. Record rejects every index-based setter with UnsupportedOperationException, so code
	 * that may hold a Record has to use its putMeasure methods instead.
	 */
	public void setMeasureValue(
			int measureIndex, int sampleTimeIndex, ByteBuffer value);

	/**
	 * Replaces every per-sample bit-array value of the measure at once. values should hold one
	 * entry per sample time, so that later index-based reads stay within getNumberOfSamples().
	 * Record throws UnsupportedOperationException here as well.
	 */
	public void setMeasureValue(int measureIndex, ByteBuffer[] values);
}
