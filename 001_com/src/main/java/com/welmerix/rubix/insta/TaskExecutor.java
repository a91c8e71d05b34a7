/*
 * Contract for running a PriorityCallable with a retry interval, a retry limit and a backoff
 * factor and returning its result, plus a shutdown call.
 */
package com.welmerix.rubix.insta;

import com.welmerix.rubix.util.PriorityCallable;

public interface TaskExecutor {

	<T> T executeTask(PriorityCallable<T> task,
			long retryInterval, int maxRetryCount, int expBackoffFactor,
			boolean skipViewChangeCheck) throws BreakInstaQueryException,
			RedirectInstaQueryException, InstaTaskExecutorException;

	void shutdown();
}
