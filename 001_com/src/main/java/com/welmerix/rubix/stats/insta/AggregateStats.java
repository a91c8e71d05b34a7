/*
 * AspectJ singleton that measures InstaAdapter.getAggregatedDataFromInsta by binding each
 * inherited InstaDetailsTemplate step to that method: a before advice counts the call, two around
 * advices track running calls and timing, and after-throwing advice counts failures. It also sums
 * the tuples in each successful GenericTrafficVal result, so an average per successful call can be
 * reported. A new slowest call is labelled with a string built from the call's arguments.
 */
package com.welmerix.rubix.stats.insta;

import com.welmerix.rubix.stats.common.OutputFormatter;

import insta.messages.GenericTrafficVal;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class AggregateStats extends InstaDetailsTemplate {

	private static final AggregateStats AGGREGATE_STATS = new AggregateStats();
	/**
	 * Running tuple total, added to only on normal return.
	 */
	protected AtomicLong tuplesCount = new AtomicLong(0);//only used for aggregate queries
	/**
	 * Counts normal returns only, so failed calls don't lower the tuple average.
	 */
	private final AtomicLong successfulQueryCount = new AtomicLong(0);

	private AggregateStats() {
	}
	
	public static AggregateStats getInstance() {
		return AGGREGATE_STATS;
	}
	
	protected String getCustomQueryIdentifierString(Object[] methodArgs) {
		StringBuilder str = new StringBuilder();
		for(int argsCounter = 0; argsCounter < methodArgs.length; argsCounter++) {
			// The fifth argument is a list, and only its size and first five elements are written:
			// a 12-element list yields size 12 and five elements joined with no separator.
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
		// E.g. 300 tuples over 4 successful calls gives 75.
		return OutputFormatter.formatDoubleValue((double) tuplesCount.longValue() / successfulQueryCount.longValue());
	}
	
	@Before("execution(* com.welmerix.rubix.dao.InstaAdapter.getAggregatedDataFromInsta(..))")
	@Override
	public void incrementQueryCount() {
		super.incrementQueryCount();
	}

	@Around("execution(* com.welmerix.rubix.dao.InstaAdapter.getAggregatedDataFromInsta(..))")
	@Override
	public Object modifyQueryRunningCount(ProceedingJoinPoint joinPoint) throws Throwable {
		return super.modifyQueryRunningCount(joinPoint);
	}
	
	@Around("execution(* com.welmerix.rubix.dao.InstaAdapter.getAggregatedDataFromInsta(..))")
	@Override
	public Object checkIfSlowestQuery(ProceedingJoinPoint joinPoint) throws Throwable {
		return super.checkIfSlowestQuery(joinPoint);
	}
	
	@AfterThrowing("execution(* com.welmerix.rubix.dao.InstaAdapter.getAggregatedDataFromInsta(..))")
	@Override
	public void exceptionFromInsta() {
		super.exceptionFromInsta();
	}
	
	@AfterReturning(pointcut="execution(* com.welmerix.rubix.dao.InstaAdapter.getAggregatedDataFromInsta(..))", returning="retVal")
	public void addTupleCounts(Object retVal) {
		// Runs only when the call returns normally, and the result must be a GenericTrafficVal.
		GenericTrafficVal traffic = (GenericTrafficVal) retVal;
		tuplesCount.addAndGet(traffic.getTuplesSize());
		successfulQueryCount.incrementAndGet();
	}

	public static AggregateStats aspectOf() {
		return AGGREGATE_STATS;
	}
}
