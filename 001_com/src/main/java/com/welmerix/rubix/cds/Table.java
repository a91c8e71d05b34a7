/*
 * Contract for a time-bounded table of dimension tuples and measure values at one time
 * granularity. Rows are read one by one through an IRecord cursor, and copy methods build a new
 * table from fresh measure data.
 */
package com.welmerix.rubix.cds;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;

import java.util.Collection;
import java.util.Map;

public interface Table {
	
	TimeGranularity getDataTimeGranularity();
	
	/**
	 * AggrTableWrapper returns a Record over rows start to end; its appendTable and mergeTable
	 * pass 0 and getNumberOfRecords() to visit every row.
	 */
	IRecord iterator(int start, int end);
	
	public int getNumberOfRecords();
	
	public long getStartTime();
	
	public long getEndTime();

	public int getNumberOfDimensions();

	public int getNumberOfMeasures();
	
	public Collection<IDimension> getDimensions();
	
	public Collection<IMeasure> getMeasures();
	
	public Integer getIndexForDimension(IDimension dimension);
	
	public Integer getIndexForMeasure(IMeasure measure);
	
	public String dump(String name);
	
	public Table getAggregatedTable();
	
	public Map<IDimension, Integer> getFilterMap();
	
	public Table createCopyTable(long[][] dims, double[][] measures, Collection<IMeasure> dstMeasureNames, TimeGranularity granularity);
	
	public Table createCopyTable(long[][] dims, ByteBuffer[][] measures, Collection<IMeasure> dstMeasureNames, TimeGranularity granularity);
	
	/**
	 * In AggrTableWrapper the copy keeps the dimension rows and uses dstMeasureNames, or the
	 * current measures when that is null.
	 */
	public Table createCopyTable(double[] measures, Collection<IMeasure> dstMeasureNames);
	
	public Table createCopyTable(ByteBuffer[] measures, Collection<IMeasure> dstMeasureNames);
	
	public int addRecord(IRecord srcRecord);

	void setEndTime(long endTime);

	void setStartTime(long startTime);

	boolean isAggregate();
	
}
