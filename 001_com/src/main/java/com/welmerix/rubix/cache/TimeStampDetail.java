/*
 * Holds a count and per-segment memory figures for one timestamp: setMemory records memory against
 * a segment id and getMemory sums every segment's value. Equality and hash use both the count
 * holder and the segment map.
 */
package com.welmerix.rubix.cache;

import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.procedure.TDoubleProcedure;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class TimeStampDetail implements Serializable{

	private static final long serialVersionUID = -4481794034873119309L;

	/**
	 * Adds up every double it is given; returning true keeps forEachValue visiting the remaining
	 * values.
	 */
	public static class CustomDoubleProcedure implements TDoubleProcedure {
		double total = 0;
		public boolean execute(double arg0) {
			total += arg0;
			return true;
		}
		
		public double getTotal() {
			return total;
		}
	}

	TIntDoubleHashMap segmentToMemoryMap = new TIntDoubleHashMap();
	/**
	 * A new procedure on each call keeps totals from carrying over between calls; an empty map
	 * gives 0.
	 */
	public double getMemory() {
		CustomDoubleProcedure doubleProcedure = new CustomDoubleProcedure();
		segmentToMemoryMap.forEachValue(doubleProcedure);
		return doubleProcedure.getTotal();
	}

	public TIntDoubleHashMap getSegmentToMemoryMap() {
		return segmentToMemoryMap;
	}

	public void setSegmentToMemoryMap(TIntDoubleHashMap segmentToMemoryMap) {
		this.segmentToMemoryMap = segmentToMemoryMap;
	}
	
	/**
	 * A second call for the same segment replaces its value rather than adding to it.
	 */
	public void setMemory(double memory, Integer segmentId) {
		this.segmentToMemoryMap.put(segmentId, memory);
	}

	public long getCount() {
		return count.longValue();
	}

	/**
	 * Puts in a new AtomicLong instead of setting the value of the existing one.
	 */
	public void setCount(long count) {
		this.count = new AtomicLong(count);
	}

	AtomicLong count;

	public TimeStampDetail(
			long count) {
		this.count = new AtomicLong(count);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((count == null) ? 0 : count.hashCode());
		result = prime
				* result
				+ ((segmentToMemoryMap == null) ? 0 : segmentToMemoryMap
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeStampDetail other = (TimeStampDetail) obj;
		if (count == null) {
			if (other.count != null)
				return false;
		} else if (!count.equals(other.count))
			return false;
		if (segmentToMemoryMap == null) {
			if (other.segmentToMemoryMap != null)
				return false;
		} else if (!segmentToMemoryMap.equals(other.segmentToMemoryMap))
			return false;
		return true;
	}
}
