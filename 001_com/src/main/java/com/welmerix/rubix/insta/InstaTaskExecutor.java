/*
 * Runs Insta query tasks on one shared fixed-size priority pool and blocks for each result. For
 * each failure it decides, from the Insta error code, whether to retry with backoff, break the
 * query, redirect it or fail. The lazily created singleton tracks the adapters of in-flight tasks
 * so that shutdown can close their sockets. Shutdown then drops the pool and the instance, so the
 * next getInstance builds fresh ones. Calls that find the pool gone or the cluster changing view
 * are refused with ViewChangeInProgressException.
 */
package com.welmerix.rubix.insta;

import com.google.common.base.Throwables;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.core.distribution.ViewChangeInProgressException;
import com.welmerix.rubix.dao.BaseAdapter;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.insta.InstaErrorCode.RubixAction;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;
import com.welmerix.rubix.util.PriorityCallable;
import com.welmerix.rubix.util.PriorityExecutor;
import com.welmerix.rubix.util.Utility;

import java.net.SocketException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstaTaskExecutor implements TaskExecutor{
	
	/**
	 * Fallback pool size, used when adapter.maxactive is configured below 1.
	 */
	private static final int MAX_THREAD_COUNT = 25;
	private static Logger logger = LoggerFactory.getLogger(InstaTaskExecutor.class);

	/**
	 * Volatile because shutdown nulls it while other threads are inside executeTask.
	 */
	private volatile ExecutorService priorityThreadPool;
	private volatile static InstaTaskExecutor selfInstance;
	/**
	 * Adapters of tasks now waiting on Insta. It is a concurrent set because many executeTask
	 * threads add and remove entries while shutdown iterates over it.
	 */
	private Set<BaseAdapter> adapterSet;
	// join point of the woven BaseAdapter.close() call
	private static JoinPoint.StaticPart ajc$tjp_0;

	static {
		ajc$preClinit();
	}

	private InstaTaskExecutor() {
		int threadCount = RubixProperties.AdapterMaxActive.getIntValue(); 
		if(threadCount < 1){
			logger.warn("Incorrect value of adapter.maxactive in config.");
			logger.warn("Setting the  thread count to " + MAX_THREAD_COUNT);
			threadCount = MAX_THREAD_COUNT;
		}
		// Core and maximum sizes are equal, so the pool holds exactly threadCount threads.
		priorityThreadPool = new PriorityExecutor(threadCount, threadCount, new NamedThreadPoolFactory("InstaFetchTask"));
		if (adapterSet == null) {
			adapterSet  = Collections.newSetFromMap(new ConcurrentHashMap<BaseAdapter, Boolean>()); 
		}
	}

	/**
	 * Double-checked locking. The volatile field lets the unlocked first check see a fully built
	 * instance. After shutdown nulls it, the next call creates a new executor and pool.
	 */
	public static TaskExecutor getInstance() {
		if (selfInstance == null) {
			synchronized (InstaTaskExecutor.class) {
				if (selfInstance == null)
					selfInstance = new InstaTaskExecutor();
			}
		}
		return selfInstance;
	}

	@Override
	public void shutdown() {
		try {
			// Holds the same lock as getInstance, so no new instance can be created while the old
			// one is being torn down.
			synchronized (InstaTaskExecutor.class) {
				logger.info("Disposing resources for InstaQueryExecutor");
				for (BaseAdapter adapter : adapterSet) {
					// A per-adapter try, so one failing close does not stop the others from
					// closing.
					try {
						logger.debug("Closing Stale TTransport sockets as view change is in progress");
						// adapter.close() routed through the counters aspect
						JoinPoint point = Factory.makeJP(ajc$tjp_0, this, adapter);
						com.welmerix.rubix.aspectj.Logger loggerAspect = com.welmerix.rubix.aspectj.Logger.aspectOf();
						Object[] state = new Object[3];
						state[0] = this;
						state[1] = adapter;
						state[2] = point;
						// The counters advice receives the closure, and proceeding through it
						// calls close_aroundBody0, which closes the adapter.
						loggerAspect.countersOnly(((AroundClosure) new InstaTaskExecutor$AjcClosure1(state))
								.linkClosureAndJoinPoint(4112));
					} catch (Exception e) {
						logger.error("Exception recieved while closing adapter " + adapter, e);
					}
				}
				adapterSet.clear();
				
				try{
					if(priorityThreadPool != null)
						priorityThreadPool.shutdownNow();
				}finally{
					// Cleared in finally, so even if shutdownNow throws, later executeTask calls
					// see a null pool and are refused.
					priorityThreadPool = null;
					selfInstance = null;
				}
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Returns null if maxRetryCount is 0 or less, or if every attempt asked for a retry. With
	 * skipViewChangeCheck set, the cluster checks and adapter tracking are both skipped.
	 */
	@Override
	public <T> T executeTask(PriorityCallable<T> task, long retryInterval, int maxRetryCount, int expBackoffFactor, boolean skipViewChangeCheck)
			throws BreakInstaQueryException, RedirectInstaQueryException, InstaTaskExecutorException {
		T result = null;
		int retryCount = 0;
		long retryIntervalInMillis = retryInterval;
		if (priorityThreadPool == null || (!skipViewChangeCheck && RubixDistribution.getInstance().isRubixClusterViewChangeInProgress())) {
			throw new ViewChangeInProgressException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.toString(), "Cluster view change is in progress. Stale Insta queries won't be served"); 
		}

		if (priorityThreadPool == null || (!skipViewChangeCheck && RubixDistribution.getInstance().isRubixWriteQueryDisabled())) {
			throw new ViewChangeInProgressException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.toString(), "Cluster Rebalancing is in progress. Stale Insta queries won't be served");
		}

		while (true && retryCount < maxRetryCount) {
			try {
				// A local copy, so the null check and the submit use the same pool even if
				// shutdown clears the field in between.
				ExecutorService pool = priorityThreadPool;
				if (pool == null) {
					throw new ViewChangeInProgressException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.toString(), "Cluster view change is in progress. Stale Insta queries won't be served");
				}
				Future<T> instaResult = pool.submit(task);
				logger.debug("Submitted insta task {}", task);
				if(!skipViewChangeCheck)
					adapterSet.add((BaseAdapter)task.getCaller());
				// The configured timeout is read in hours.
				result = instaResult.get(RubixProperties.InstaResponseTimeout.getIntValue(), TimeUnit.HOURS);
				logger.debug("fetched result for task {} with result {} ", task, result);
				break;
			} catch (InterruptedException e) {
				throw new InstaTaskExecutorException("Recieved interrupt while executing insta task", e);
			} catch (ExecutionException e) {
				Throwable throwable = e.getCause();
				// This check only chooses the log message; the action below is decided the same
				// way either way.
				if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress() && Utility.isCause(SocketException.class, throwable)) {
					logger.debug("Insta Query socket got closed probably because of Cluster View Change in Progress", throwable);
				} else {
					logger.debug("Error message recieved while executing Insta Query ",throwable);
				}
				RubixAction action = InstaUtils.getRubixAction(throwable);
				if(action == RubixAction.RETRY){
					retryCount++;
					try {
						Thread.sleep(retryIntervalInMillis);
					} catch (InterruptedException e1) {
						logger.error("Exception while waiting to retry the task " + e1);
						Throwables.propagate(e1);
					}
					// Example with retryInterval 100 and factor 2: the first sleep is 100 ms, then
					// the interval becomes 200 plus a random 0 to 99, then twice that plus another
					// random 0 to 99.
					retryIntervalInMillis = expBackoffFactor * retryIntervalInMillis
							+ (long) (Math.random() * retryInterval);
					
					logger.debug("Retrying task "+task+" with retry count "+retryCount+" and retry interval "+retryIntervalInMillis);
					continue;
				}
				else if (action == RubixAction.BREAK_QUERY) {
					throw new BreakInstaQueryException(throwable);
				}
				else if (action == RubixAction.REDIRECT) {
					// throwRedirectException always throws, either the redirect or an executor
					// exception, so the throw below is reached only for EXCEPTION.
					InstaUtils.throwRedirectException(throwable);
				}
				throw new InstaTaskExecutorException("Exception while executing Insta task "
						+ task, throwable);
			} catch (TimeoutException e) {
				logger.error("Timeout Exception recieved while waiting for response from Insta for task " + task, e);
				throw new InstaTaskExecutorException("Exception while waiting for response from Insta ", e);
			} catch (RejectedExecutionException e) {
				// A pool that rejects the task, for example after shutdownNow, is reported as a
				// view change.
				throw new ViewChangeInProgressException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.toString(), "Cluster view change is in progress. Stale Insta queries won't be served");
			} finally {
				// Runs after every attempt, retries included, so an adapter stays in the set only
				// while its task is pending.
				if(!skipViewChangeCheck)
					adapterSet.remove(task.getCaller());
			}
		}

		return result;
	}

	static final void close_aroundBody0(InstaTaskExecutor executor, BaseAdapter adapter, JoinPoint point) {
		adapter.close();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("InstaTaskExecutor.java", InstaTaskExecutor.class);
		ajc$tjp_0 = factory.makeSJP("method-call",
				factory.makeMethodSig("1000401", "close", "com.welmerix.rubix.dao.BaseAdapter", "", "", "", "void"), 105);
	}

	/**
	 * Rethrows any Throwable unchanged, checked ones included, without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
