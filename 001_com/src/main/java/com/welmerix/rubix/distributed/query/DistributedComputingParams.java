package com.welmerix.rubix.distributed.query;

import com.welmerix.rubix.query.SubQueryFilter;

import java.io.Serializable;

/**
 * What each node is told in a phase of a distributed top-K: how many rows to keep
 * (Integer.MAX_VALUE keeps all), whether its answer may be cached, and the filter to apply.
 */
public class DistributedComputingParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private int size = Integer.MAX_VALUE;
	private boolean cacheable;
	private SubQueryFilter subQueryFilter;

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public SubQueryFilter getSubQueryFilter() {
		return subQueryFilter;
	}

	public void setSubQueryFilter(SubQueryFilter subQueryFilter) {
		this.subQueryFilter = subQueryFilter;
	}
}
