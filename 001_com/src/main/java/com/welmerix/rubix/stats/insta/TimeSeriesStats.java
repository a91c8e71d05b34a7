/*
 * AspectJ singleton that measures InstaAdapter.getTimeSeriesDataFromInsta by binding the inherited
 * InstaDetailsTemplate steps to it: the call is counted, tracked as running, timed, and counted as
 * failed if it throws. On normal return it adds the TimeSeriesVal's tuple count to a running
 * total, so getAvgNoOfTuplesInResponse can report tuples per successful call. A new slowest call
 * is labelled from its arguments, with the tuple list shortened.
 */
package com.welmerix.rubix.stats.insta;

import com.welmerix.rubix.stats.common.OutputFormatter;

import insta.messages.TimeSeriesVal;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class TimeSeriesStats extends InstaDetailsTemplate {

	private static final TimeSeriesStats TIME_SERIES_STATS = new TimeSeriesStats();
	protected AtomicLong tuplesCount = new AtomicLong(0);//only used for time series queries
	/**
	 * Incremented together with tuplesCount on normal return; it is the divisor for the tuple
	 * average.
	 */
	private final AtomicLong successfulQueryCount = new AtomicLong(0);

	private TimeSeriesStats() {
	}
	
	public static TimeSeriesStats getInstance() {
		return TIME_SERIES_STATS;
	}
	protected String getCustomQueryIdentifierString(Object[] methodArgs) {
		StringBuilder str = new StringBuilder();
		for(int argsCounter = 0; argsCounter < methodArgs.length; argsCounter++) {
			// The fifth argument is taken as the tuple list: its size and at most five elements go
			// into the label, so a list of 2 shows both elements and a list of 40 shows only the
			// first five.
			if(argsCounter == 4) { //List<TupleKey> tuples
				List tuples = (List)methodArgs[argsCounter];
				str.append("Tuples list size:").append(tuples.size()).append(",Contents(5 elements):");
				for(int tupleCounter = 0; tupleCounter < tuples.size() && tupleCounter < 5; tupleCounter++) {
					str.append(tuples.get(tupleCounter));
				}
				str.append(" ; ");
			} else {
				str.append(methodArgs[argsCounter].toString()).append(" ; ");
			}
		}
		return str.toString();
	}
	
	@Override
	public double getAvgNoOfTuplesInResponse() {
		// Divides by successful calls rather than all calls, e.g. 90 tuples over 3 successes gives
		// 30.
		return OutputFormatter.formatDoubleValue((double) tuplesCount.longValue() / successfulQueryCount.longValue());
	}
	
	@Before("execution(* com.welmerix.rubix.dao.InstaAdapter.getTimeSeriesDataFromInsta(..))")
	@Override
	public void incrementQueryCount() {
		super.incrementQueryCount();
	}

	@Around("execution(* com.welmerix.rubix.dao.InstaAdapter.getTimeSeriesDataFromInsta(..))")
	@Override
	public Object modifyQueryRunningCount(ProceedingJoinPoint joinPoint) throws Throwable {
		return super.modifyQueryRunningCount(joinPoint);
	}
	
	@Around("execution(* com.welmerix.rubix.dao.InstaAdapter.getTimeSeriesDataFromInsta(..))")
	@Override
	public Object checkIfSlowestQuery(ProceedingJoinPoint joinPoint) throws Throwable {
		return super.checkIfSlowestQuery(joinPoint);
	}

	@AfterThrowing("execution(* com.welmerix.rubix.dao.InstaAdapter.getTimeSeriesDataFromInsta(..))")
	@Override
	public void exceptionFromInsta() {
		super.exceptionFromInsta();
	}
	
	@AfterReturning(pointcut="execution(* com.welmerix.rubix.dao.InstaAdapter.getTimeSeriesDataFromInsta(..))", returning="retVal")
	public void addTupleCounts(Object retVal) {
		// The cast assumes the method returns a TimeSeriesVal.
		TimeSeriesVal traffic = (TimeSeriesVal) retVal;
		tuplesCount.addAndGet(traffic.getTuplesSize());
		successfulQueryCount.incrementAndGet();
	}

	public static TimeSeriesStats aspectOf() {
		return TIME_SERIES_STATS;
	}
}
