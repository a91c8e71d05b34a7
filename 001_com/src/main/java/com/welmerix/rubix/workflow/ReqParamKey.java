/*
 * Keys for request parameters read through IRequest.getParameter. getName returns the constant's
 * declared name, so the names match the constants exactly.
 */
package com.welmerix.rubix.workflow;

public enum ReqParamKey implements IKey {

	TIME_ZONE, AGGREGATION_POLICY, AGGREGATION_POLICY_PEAK, TIME_SERIES_AVERAGING_DIVISER, FORECAST_DURATION, 
	NUM_QUANTIZATION_SAMPLE, QUANTIZATION_DIMENSION, M_ID, RUBIX_CACHE_COMPRESSION_INTERVAL, 
	RUBIX_REQUEST_MODE, SQL_TABLE_NAME, SQL_QUERY_TIMEOUT;
	
	@Override
	public String getName() {
		return name();		
	}
}
