/*
 * Shared statistics for Insta calls, driven by AspectJ advice in subclasses that bind each public
 * step to one adapter method. For each call, incrementQueryCount counts it,
 * modifyQueryRunningCount and checkIfSlowestQuery wrap it, and exceptionFromInsta runs if it
 * throws. Subclasses supply the identifier string used to label the slowest call. The getters work
 * out rates, percentages and averages from the atomic counters each time they are read.
 */
package com.welmerix.rubix.stats.insta;

import com.welmerix.rubix.stats.common.OutputFormatter;
import com.welmerix.rubix.stats.common.QueryDetails;

import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.ProceedingJoinPoint;

public abstract class InstaDetailsTemplate implements InstaStatsMXBean {

	/**
	 * Set when this class loads; the rate per minute is measured from this moment.
	 */
	public static final long APP_START_TIME = System.currentTimeMillis();
	
	private final Object LOCK_FOR_SLOWEST_QUERY = new Object();

	protected AtomicLong queryCount = new AtomicLong(0);
	protected AtomicLong failedQueryCount = new AtomicLong(0);
	protected AtomicLong countOfRunningQueries = new AtomicLong(0);
	protected QueryDetails slowestQuery = new QueryDetails("null", 0, 0);
	protected AtomicLong totalExecutionTime = new AtomicLong(0);
	
	public double getQueryRatePerMin() {
		long currentTime = System.currentTimeMillis();
		// Milliseconds to minutes, e.g. 90,000 ms gives 1.5.
		double queryTimeInMinutes = ((currentTime - APP_START_TIME) * 0.001) / 60.0; //conversion of milliseconds to minutes
		// Capped at the total count, so 10 queries in the first 30 seconds report 10 rather than
		// 20 per minute.
		return OutputFormatter.formatDoubleValue(Math.min((double)queryCount.longValue() / queryTimeInMinutes, queryCount.longValue()));
	}

	public long getTotalQueryCount() {
		return queryCount.longValue();
	}

	public long getTotalFailedQueryCount() {
		return failedQueryCount.longValue();
	}

	public double getPercentageOfFailedQueries() {
		// Multiplying the divisor by 0.01 yields a percentage, e.g. 3 failures in 200 calls gives
		// 1.5.
		return OutputFormatter.formatDoubleValue((double)failedQueryCount.longValue() / (queryCount.longValue() * 0.01));
	}

	public long getCountOfRunningQueries() {
		return countOfRunningQueries.longValue();
	}

	public QueryDetails getSlowestQueryDetails() {
		return slowestQuery;
	}

	public double getAverageResponseTimeInSecs() {
		// E.g. 4,500 ms over 3 calls gives 1.5 s; failed calls add no time but stay in the
		// divisor.
		return OutputFormatter.formatDoubleValue(totalExecutionTime.longValue() * 0.001 / queryCount.longValue());
	}
	
	protected abstract String getCustomQueryIdentifierString(Object[] methodArgs);

	public Object checkIfSlowestQuery(ProceedingJoinPoint joinPoint) throws Throwable {
		long currentTime = System.currentTimeMillis();
		Object retVal = joinPoint.proceed();
		long executionTime = System.currentTimeMillis() - currentTime;
				// Only reached when proceed returns, so a call that throws is neither timed nor
				// considered for slowest.
				totalExecutionTime.addAndGet(executionTime);
				synchronized (LOCK_FOR_SLOWEST_QUERY) {
					
					long currentSlowestTime = slowestQuery.getTimeTakenToServeInMillis();
					if (executionTime > currentSlowestTime) {
						Object[] args = joinPoint.getArgs();
						QueryDetails query = new QueryDetails(getCustomQueryIdentifierString(args), executionTime, currentTime);
						slowestQuery = query;
					}				
				}
		return retVal;
	}

	public void incrementQueryCount() {
		queryCount.incrementAndGet();
	}
	
	public Object modifyQueryRunningCount(ProceedingJoinPoint joinPoint) throws Throwable {
		countOfRunningQueries.incrementAndGet();
		Object retValue = joinPoint.proceed();
		// Skipped if proceed throws; exceptionFromInsta performs that decrement instead.
		countOfRunningQueries.decrementAndGet();
		return retValue;
	}
	
	public void exceptionFromInsta() {
		failedQueryCount.incrementAndGet();
		countOfRunningQueries.decrementAndGet();
	}

	/*
	 * Returns avg no of tuples in response of each query.
	 * Subclasses that track tuple counts override this; for all other insta queries this returns Double.NaN
	 * @see com.welmerix.rubix.stats.insta.InstaStatsMXBean#getAvgNoOfTuplesInResponse()
	 */
	@Override
	public double getAvgNoOfTuplesInResponse() {
		return Double.NaN;
	}
}
