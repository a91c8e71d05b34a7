/*
 * AspectJ singleton that applies InstaDetailsTemplate's statistics to getAllBinSourcesForBinClass
 * on both InstaAdapter and OptimizedInstaAdapter, so calls through either adapter feed one set of
 * counters. Each advice uses the same two-method pointcut. It keeps no tuple counts, so its tuple
 * average is NaN.
 */
package com.welmerix.rubix.stats.insta;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class FirstBinLastBinStats extends InstaDetailsTemplate {

	private static final FirstBinLastBinStats FIRSTBINLASTBIN_STATS = new FirstBinLastBinStats();

	private FirstBinLastBinStats() {
	}
	
	public static FirstBinLastBinStats getInstance()
	{
		return FIRSTBINLASTBIN_STATS;
	}
	
	protected String getCustomQueryIdentifierString(Object[] methodArgs) {
		StringBuilder str = new StringBuilder();
		for(int argsCounter = 0; argsCounter < methodArgs.length; argsCounter++) {
			// Joins each argument's toString with " ; " to label a new slowest call.
			str.append(methodArgs[argsCounter].toString()).append(" ; ");
		}
		return str.toString();
	}
	
	/**
	 * Counts the call even if it later throws, so failures stay inside the total used for the
	 * failure percentage.
	 */
	@Before("execution(* com.welmerix.rubix.dao.InstaAdapter.getAllBinSourcesForBinClass(..)) " +
			"|| execution(* com.welmerix.rubix.dao.OptimizedInstaAdapter.getAllBinSourcesForBinClass(..))")
	@Override
	public void incrementQueryCount() {
		super.incrementQueryCount();
	}

	@Around("execution(* com.welmerix.rubix.dao.InstaAdapter.getAllBinSourcesForBinClass(..)) " +
			"|| execution(* com.welmerix.rubix.dao.OptimizedInstaAdapter.getAllBinSourcesForBinClass(..))")
	@Override
	public Object modifyQueryRunningCount(ProceedingJoinPoint joinPoint) throws Throwable {
		return super.modifyQueryRunningCount(joinPoint);
	}
	
	/**
	 * Times the call for the average response time and slowest-call tracking; a call that throws
	 * adds no time.
	 */
	@Around("execution(* com.welmerix.rubix.dao.InstaAdapter.getAllBinSourcesForBinClass(..)) " +
			"|| execution(* com.welmerix.rubix.dao.OptimizedInstaAdapter.getAllBinSourcesForBinClass(..))")
	@Override
	public Object checkIfSlowestQuery(ProceedingJoinPoint joinPoint) throws Throwable {
		return super.checkIfSlowestQuery(joinPoint);
	}
	
	@AfterThrowing("execution(* com.welmerix.rubix.dao.InstaAdapter.getAllBinSourcesForBinClass(..)) " +
			"|| execution(* com.welmerix.rubix.dao.OptimizedInstaAdapter.getAllBinSourcesForBinClass(..))")
	@Override
	public void exceptionFromInsta() {
		super.exceptionFromInsta();
	}

	/**
	 * Same object as getInstance.
	 */
	public static FirstBinLastBinStats aspectOf() {
		return FIRSTBINLASTBIN_STATS;
	}

}
