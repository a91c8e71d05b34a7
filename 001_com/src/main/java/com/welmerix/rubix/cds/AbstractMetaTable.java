/*
 * Abstract base for tables that carry a time range and a GMsFBs describing their dimensions,
 * measures, filter map and time granularity. Each metadata getter delegates to that GMsFBs, while
 * subclasses supply the records and iterator. The second constructor builds a placeholder GMsFBs
 * from bare dimension and measure collections, so a subclass can work without configured metadata.
 * All four copy operations throw UnsupportedOperationException. EmptyAggrRecord represents a
 * record with dimensions and sample times but no measure values.
 */
package com.welmerix.rubix.cds;

import com.google.common.collect.Iterators;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.Bin;
import com.welmerix.rubix.configuration.Filter;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.configuration.Granularity;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.AbstractRecord;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.util.Utility;

import java.util.Collection;
import java.util.Map;

public abstract class AbstractMetaTable implements Table {

	/**
	 * Changeable after construction through setStartTime and setEndTime; toString prints both in
	 * readable form.
	 */
	long startTime, endTime;
	
	// contains metainfo about this cds
	GMsFBs gmf;

	/**
	 * Constructor with start/end time and the meta info of this table.
	 * @param startTime
	 * @param endTime
	 * @param gmf
	 */
	protected AbstractMetaTable(long startTime, long endTime, GMsFBs gmf) {
		
		this.startTime = startTime;
		this.endTime = endTime;
		this.gmf = gmf;
	}

	/**
	 * Wraps the collections in a GMsFBs with fixed placeholder names, no filter and a bin at the
	 * given granularity, so the getters behave as they would for a configured table.
	 */
	protected AbstractMetaTable(Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames,
			TimeGranularity dataTimeGranularity, long startTime, long endTime) {

		this(startTime, endTime, new GMsFBs("tempGMF", new Granularity("tempGranularity",
						dimensionNames), measureNames, Filter.NONE, new Bin("tempBin",
						dataTimeGranularity), null));
	} 

	@Override
	public long getStartTime() {

		return startTime;
	}

	@Override
	public long getEndTime() {

		return endTime;
	}

	@Override
	public TimeGranularity getDataTimeGranularity() {

		return gmf.getTimeGranularity();
	}

	@Override
	public int getNumberOfDimensions() {

		return gmf.getDimensions().size();
	}

	@Override
	public int getNumberOfMeasures() {
		return gmf.getMeasures().size();
	}

	@Override
	public Collection<IDimension> getDimensions() {

		return gmf.getDimensions();
	}

	@Override
	public Collection<IMeasure> getMeasures() {
		return  gmf.getMeasures();
	}

	@Override
	public Integer getIndexForDimension(IDimension dimension) {

		return gmf.getIndexForDimensions(dimension);
	}

	@Override
	public Integer getIndexForMeasure(IMeasure measure) {
		return gmf.getIndexForMeasure(measure);
	}

	@Override
	public Map<IDimension, Integer> getFilterMap() {
		return gmf.getFilterMap();
	}
	
	/**
	 * Each copy variant throws here, so producing a copy requires a subclass that overrides it.
	 */
	@Override
	public Table createCopyTable(long [][] sampleTimes, double [][] measures, Collection<IMeasure> dstMeasureNames, TimeGranularity timeGranularity) {
		throw new UnsupportedOperationException("Method not supported...");
	}
	
	@Override
	public Table createCopyTable(long [][] sampleTimes, ByteBuffer [][] measures, Collection<IMeasure> dstMeasureNames, TimeGranularity timeGranularity) {
		throw new UnsupportedOperationException("Method not supported...");
	}

	@Override
	public Table createCopyTable(double [] measures, Collection<IMeasure> dstMeasureNames) {
		throw new UnsupportedOperationException("Method not supported...");
	}
	
	@Override
	public Table createCopyTable(ByteBuffer [] measures, Collection<IMeasure> dstMeasureNames) {
		throw new UnsupportedOperationException("Method not supported...");
	}
	
	@Override
	public String toString() {
		// The records printed are capped by the MaxLength property: with 50 records and MaxLength
		// 10, iterator(0, 10) lists the first ten; with 4 records all four are listed.
		int maxLen = RubixProperties.MaxLength.getIntValue();
		StringBuilder sb = new StringBuilder();
		sb.append("startTime=").append(Utility.humanReadableTimeStamp(getStartTime()));
		sb.append(", endTime=").append(Utility.humanReadableTimeStamp(getEndTime()));
		sb.append(", dimensions=").append(getDimensions());
		sb.append(", measures=").append(getMeasures());
		sb.append(", size=").append(getNumberOfRecords());
		sb.append(", Top 10 records=").append(Iterators.toString(iterator(0, getNumberOfRecords() > maxLen ? maxLen : getNumberOfRecords())));
		return sb.toString();
	}
	
	@Override
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	@Override
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * Inner class, so it reads the enclosing table's measures. It carries only dimension values
	 * and sample times, and getTable and every measure accessor throw
	 * UnsupportedOperationException.
	 */
	public class EmptyAggrRecord extends AbstractRecord {

		Collection<Integer> dimensions;
		long [] sampleTimes = null;
		
		public EmptyAggrRecord(int start, int end, Collection<Integer> dimensions, long [] sampleTimes) {
			super(start, end);
			this.dimensions = dimensions;
			this.sampleTimes = sampleTimes;
		}
		
		@Override 
		public long [] getSampleTimes() {
			// Returns the array field given to the constructor directly.
			return this.sampleTimes;
		}
		
		@Override
		protected Table getTable() {
			throw new UnsupportedOperationException("Method not supported...");
		}
		
		@Override
		public int getDimensionValue(int dimIndex) {
			
			throw new UnsupportedOperationException("Method not supported...");
		}

		@Override
		public double getAggrMeasureValue(int measureIndex) {

			throw new UnsupportedOperationException("Method not supported...");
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
		public Collection<Integer> getDimensionValues() {
			return dimensions;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(super.toString());
			builder.append(", measures=[");
			
			// Prints one "null" per measure only for double-typed measures, so three measures give
			// "null,null,null"; other types leave the brackets empty.
			if (Utility.isDoubleDataType(getMeasures())) {
				int numberOfMeasures = getMeasures().size();
				for (int i = 0; i < numberOfMeasures; i++) {
					builder.append("null");
					if (i < numberOfMeasures - 1) {
						builder.append(",");
					}
				}
			}
			builder.append("]]");
			return builder.toString();
		}

	}
}
