/*
 * JMX view of per-method Insta call statistics, implemented by InstaDetailsTemplate and so by
 * every stats aspect extending it.
 */
package com.welmerix.rubix.stats.insta;

import com.welmerix.rubix.stats.common.QueryDetails;

public interface InstaStatsMXBean {

	public double getQueryRatePerMin();

	public long getTotalQueryCount();

	public long getTotalFailedQueryCount();

	public double getPercentageOfFailedQueries();

	public long getCountOfRunningQueries();

	public QueryDetails getSlowestQueryDetails();

	public double getAverageResponseTimeInSecs();

	public double getAvgNoOfTuplesInResponse();

}
