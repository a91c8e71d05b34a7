package com.welmerix.rubix.stats.common;

import java.util.Date;

/**
 * Holds one served query's identifier, duration in milliseconds and start time; there are no
 * setters.
 */
public class QueryDetails {

	private String request;
	private long timeTakenToServeInMilliSecs;
	
	/**
	 * The start time for this slowest query
	 */
	private Date startTime;

	/**
	 * Constructor 
	 * @param request : query identifier
	 * @param timeTakenToServeInMilliSecs : time taken to serve this query
	 * @param startTimestamp : time-stamp for the time when this query execution started.
	 */
	public QueryDetails(String request, long timeTakenToServeInMilliSecs, long startTimestamp) {
		this.request = request;
		this.timeTakenToServeInMilliSecs = timeTakenToServeInMilliSecs;
		this.startTime = new Date(startTimestamp);
	}

	public String getRequest() {
		return request;
	}

	/**
	 * Returns the time taken to serve this query rounded to seconds
	 * @return
	 */
	public long getTimeTakenToServeInSecs() {
		// Integer division truncates, so 1999 ms gives 1 and 999 ms gives 0.
		return timeTakenToServeInMilliSecs/1000;
	}
	
	/**
	 * Returns the actual time taken to serve this query in milliseconds
	 * @return
	 */
	public long getTimeTakenToServeInMillis() {
		return timeTakenToServeInMilliSecs;
	}

	/**
	 * Returns the start time for this slowest query. 
	 * @return
	 */
	public Date getStartTime() {
		return startTime;
	}

}
