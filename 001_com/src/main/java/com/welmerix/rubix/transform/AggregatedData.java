package com.welmerix.rubix.transform;

import com.welmerix.rubix.core.IRecord;

/**
 * Aggregated Data interface.
 * 
 *
 */
public interface AggregatedData {

	/**
	 * Get the timeseries data.
	 * after transform stage data is stored in these Table<Dimension Attributes, TimeseriesMeasureAttributes>
	 * @return
	 */
	Object getTimeseries();

	/**
	 * Get the aggregate data.
	 * after transform stage data is stored in these Table<Dimension Attributes, AggregateMeasureAttributes>
	 * @return
	 */
	Object getAggregate();

	/**
	 * Add a record into aggregated data.
	 * @param record
	 */
	void add(IRecord record);

}
