/*
 * AspectJ singleton that binds InstaDetailsTemplate's counting, running-count, timing and failure
 * steps to InstaAdapter.getNewTupleListFromInsta. It records no tuple counts, so its tuple average
 * stays NaN from the template.
 */
package com.welmerix.rubix.stats.insta;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class DimensionSetApiStats extends InstaDetailsTemplate {

	private static final DimensionSetApiStats DIMENSIONSETAPI_STATS = new DimensionSetApiStats();
	
	private DimensionSetApiStats() {
	}

	public static DimensionSetApiStats getInstance() {
		return DIMENSIONSETAPI_STATS;
	}
	
	protected String getCustomQueryIdentifierString(Object[] methodArgs) {
		StringBuilder str = new StringBuilder();
		for(int argsCounter = 0; argsCounter < methodArgs.length; argsCounter++) {
			// Each argument's toString is joined with " ; ", e.g. arguments a and b give "a ; b ;
			// " with a trailing separator.
			str.append(methodArgs[argsCounter].toString()).append(" ; ");
		}
		return str.toString();
	}
	
	@Before("execution(* com.welmerix.rubix.dao.InstaAdapter.getNewTupleListFromInsta(..))")
	@Override
	public void incrementQueryCount() {
		super.incrementQueryCount();
	}

	@Around("execution(* com.welmerix.rubix.dao.InstaAdapter.getNewTupleListFromInsta(..))")
	@Override
	public Object modifyQueryRunningCount(ProceedingJoinPoint joinPoint) throws Throwable {
		return super.modifyQueryRunningCount(joinPoint);
	}
	
	@Around("execution(* com.welmerix.rubix.dao.InstaAdapter.getNewTupleListFromInsta(..))")
	@Override
	public Object checkIfSlowestQuery(ProceedingJoinPoint joinPoint) throws Throwable {
		return super.checkIfSlowestQuery(joinPoint);
	}
	
	/**
	 * Pairs with modifyQueryRunningCount: when the call throws, that around advice skips its
	 * decrement, and this advice performs it.
	 */
	@AfterThrowing("execution(* com.welmerix.rubix.dao.InstaAdapter.getNewTupleListFromInsta(..))")
	@Override
	public void exceptionFromInsta() {
		super.exceptionFromInsta();
	}

	/**
	 * Returns the instance from getInstance, so woven advice and readers share counters.
	 */
	public static DimensionSetApiStats aspectOf() {
		return DIMENSIONSETAPI_STATS;
	}
}
