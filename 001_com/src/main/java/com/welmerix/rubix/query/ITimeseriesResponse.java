package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;

import java.io.Serializable;
import java.util.List;

/**
 * A collection of all the TimeseriesResponse corresponding to a query. As per QueryRequest
 * the timestamps can be in cube time zone.
 * @see Cube
 * @see com.welmerix.rubix.core.IMeasure
 * @see com.welmerix.rubix.core.IDimension
 *
 */
public interface ITimeseriesResponse extends Serializable {

	/**
	 * Each result's measure lists are read by position against getTimestamps(), as
	 * HourByDayTransformer pairs them.
	 */
	public List<TimeseriesResultSet> getResults();

	public List<IGenericDimension> getResponseDimensions();

	public List<IMeasure> getResponseMeasures();

	/**
	 * Sync TimeStamps of all measures of the timeseries response.
	 */
	public List<Long> getTimestamps();
}
