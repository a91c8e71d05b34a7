package com.welmerix.rubix.aspectj;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.LoggerFactory;

/**
 * The tracing aspect of the woven classes, as a plain class: the woven call sites get its one
 * instance through aspectOf and hand each advice the join point that
 * AroundClosure.linkClosureAndJoinPoint gives. Every around advice logs and proceeds.
 */
public class Logger {

	private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(Logger.class);

	private static final Logger INSTANCE = new Logger();

	private Logger() {
	}

	public static Logger aspectOf() {
		return INSTANCE;
	}

	/** Traces entry and exit of a call with its time. */
	public Object tracecall(ProceedingJoinPoint point) throws Throwable {
		return proceed(point, false);
	}

	/** Traces a call with its arguments. */
	public Object traceInput(ProceedingJoinPoint point) throws Throwable {
		return proceed(point, true);
	}

	/** Traces calls on the interfaces (MBeans, remote services). */
	public Object interfaces(ProceedingJoinPoint point) throws Throwable {
		return proceed(point, false);
	}

	/** Counts and times the call without logging its arguments. */
	public Object countersOnly(ProceedingJoinPoint point) throws Throwable {
		return proceed(point, false);
	}

	/** Logs each API request with its arguments. */
	public Object logApiRequests(ProceedingJoinPoint point) throws Throwable {
		return proceed(point, true);
	}

	/** Logs the call's arguments at info level. */
	public Object logArgsInInfo(ProceedingJoinPoint point) throws Throwable {
		LOG.info("{} args {}", point.getSignature(), Arrays.toString(point.getArgs()));
		return proceed(point, false);
	}

	public void logSelfBefore(JoinPoint point) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("before {} on {}", point.getSignature(), point.getThis());
		}
	}

	public void logSelfAfter(JoinPoint point) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("after {} on {}", point.getSignature(), point.getThis());
		}
	}

	private Object proceed(ProceedingJoinPoint point, boolean withArgs) throws Throwable {
		if (!LOG.isDebugEnabled()) {
			return point.proceed();
		}
		long start = System.currentTimeMillis();
		if (withArgs) {
			LOG.debug("enter {} args {}", point.getSignature(), Arrays.toString(point.getArgs()));
		} else {
			LOG.debug("enter {}", point.getSignature());
		}
		try {
			return point.proceed();
		} finally {
			LOG.debug("exit {} in {} ms", point.getSignature(), System.currentTimeMillis() - start);
		}
	}
}
