package com.welmerix.rubix.util;

import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.query.QueryRequestMode;

import java.io.Serializable;

/**
 * The optional parameters a query passes down to the cache: who asks (UI unless set), the
 * granularity its time series are compressed to, the persisted bin interval it reads, the peak
 * aggregation policy, and whether the base granularity or the time series serve the aggregate.
 */
public class QueryOptionalParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private QueryRequestMode queryRequestMode = QueryRequestMode.UI;
	private Long timeSeriesGranularity;
	private Interval persistBinTimeInterval;
	private Object aggregationPolicyPeak;
	private boolean useBaseGran;
	private boolean aggregateFromTS;

	public QueryRequestMode getQueryRequestMode() {
		return queryRequestMode;
	}

	public void setQueryRequestMode(QueryRequestMode queryRequestMode) {
		this.queryRequestMode = queryRequestMode;
	}

	public Long getTimeSeriesGranularity() {
		return timeSeriesGranularity;
	}

	public void setTimeSeriesGranularity(Long timeSeriesGranularity) {
		this.timeSeriesGranularity = timeSeriesGranularity;
	}

	public Interval getPersistBinTimeInterval() {
		return persistBinTimeInterval;
	}

	public void setPersistBinTimeInterval(Interval persistBinTimeInterval) {
		this.persistBinTimeInterval = persistBinTimeInterval;
	}

	public Object getAggregationPolicyPeak() {
		return aggregationPolicyPeak;
	}

	public void setAggregationPolicyPeak(Object aggregationPolicyPeak) {
		this.aggregationPolicyPeak = aggregationPolicyPeak;
	}

	public boolean getUseBaseGran() {
		return useBaseGran;
	}

	public void setUseBaseGran(boolean useBaseGran) {
		this.useBaseGran = useBaseGran;
	}

	public boolean getAggregateFromTS() {
		return aggregateFromTS;
	}

	public void setAggregateFromTS(boolean aggregateFromTS) {
		this.aggregateFromTS = aggregateFromTS;
	}
}
