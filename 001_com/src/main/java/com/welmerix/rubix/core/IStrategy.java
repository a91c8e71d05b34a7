package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.transform.AggregatedData;

import java.util.Collection;
import java.util.Map;

/**
 * transform feeds one input table to the given cubes; getResult maps each requested cube to its
 * AggregatedData.
 */
public interface IStrategy {
	
	/**
	 * @param cube requested cubes
	 * @param table input data
	 */
	public void transform(Collection<ICube> cube, Table table);
	
	/**
	 * @param cube requested cubes
	 * @return map of cubes to data
	 */
	public Map<ICube, AggregatedData> getResult(Collection<ICube> cube);
	
	/**
	 * @return strategy time granularity
	 */
	public TimeGranularity getTimeGranularity();
	
	/**
	 * @return strategy max fetch interval
	 */
	public long getMaxFetchInterval();
}
