/*
 * Contract QueryMonitor implements: aggregate query in as text, result out as text.
 */
package com.welmerix.rubix.query.remote.flex.mbean;

public interface QueryMonitorMBean {
	public String executeAggregateQueryString(String queryRequestString);
}
