package com.welmerix.rubix.configuration;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.workflow.IAggregationPolicy;
import com.welmerix.rubix.workflow.RequestDataType;

/**
 * Flow makes one per time series request (with this constructor): the series comes out at the
 * granularity the request asks for, or at the bins' granularity when it asks for none.
 */
public class RubixAggregationPolicy implements IAggregationPolicy {

	private final TimeGranularity outputTimeGran;

	public RubixAggregationPolicy(RequestDataType requestDataType, Integer startTime, Integer endTime,
			TimeGranularity timeGranularity) {
		this.outputTimeGran = timeGranularity != null ? timeGranularity
				: ConfigFactory.getInstance().getBean(TimeGranularity.class);
	}

	@Override
	public TimeGranularity getOutputTimeGran() {
		return outputTimeGran;
	}
}
