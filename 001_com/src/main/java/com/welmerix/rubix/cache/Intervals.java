package com.welmerix.rubix.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The ranges a cache is missing for one request, in the order they were found, together with the
 * data of the times found present on the way (by time) and the granularity they were looked up
 * at.
 */
public class Intervals<T extends Interval> implements Iterable<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private List<T> ranges;
	private Map<Long, Map> presentData = new HashMap<Long, Map>();
	private int granularity;

	public Intervals() {
		this.ranges = new ArrayList<T>();
	}

	public Intervals(T interval) {
		this();
		ranges.add(interval);
	}

	public Intervals(List<T> ranges) {
		this.ranges = new ArrayList<T>(ranges);
	}

	public void add(T interval) {
		ranges.add(interval);
	}

	public void add(T interval, int index) {
		ranges.add(index, interval);
	}

	public void addAll(Intervals<T> intervals) {
		ranges.addAll(intervals.ranges);
		presentData.putAll(intervals.presentData);
	}

	public boolean isEmpty() {
		return ranges.isEmpty();
	}

	/**
	 * @return the list of ranges itself, not a copy
	 */
	public List<T> getRanges() {
		return ranges;
	}

	/**
	 * Records the data found present at time.
	 */
	public void put(Long time, Map data) {
		presentData.put(time, data);
	}

	public void setGranularity(int granularity) {
		this.granularity = granularity;
	}

	@Override
	public Iterator<T> iterator() {
		return ranges.iterator();
	}

	@Override
	public String toString() {
		return ranges.toString();
	}
}
