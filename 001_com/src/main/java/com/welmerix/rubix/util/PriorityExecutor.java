package com.welmerix.rubix.util;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that runs queued tasks of higher priority first. <br />
 * Tasks implementing the {@link PriorityExecutor.Prioritizer} interface are ordered by their priority; all other
 * tasks get priority 0.
 */
public class PriorityExecutor extends ThreadPoolExecutor {

	public interface Prioritizer {

		/**
		 * Return the priority of the task. Larger values mean <em>higher</em> priority.
		 * 
		 * @return the priority of the task.
		 */
		int getPriority();
	}
	
	// initial capacity of priority queue
	private static final int INITIAL_CAPACITY = 20;

	private static final class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<T>> {

		private final int priority;

		public PriorityTask(final int priority, final Callable<T> tCallable) {
			super(tCallable);
			this.priority = priority;
		}

		public PriorityTask(final int priority, final Runnable runnable, final T result) {
			super(runnable, result);
			this.priority = priority;
		}

		/**
		 * Puts higher priority first. For this=5 and o=2, diff is -3 and the result is -1, so this
		 * sorts ahead. The queue gives no order among equal priorities.
		 */
		public int compareTo(final PriorityTask<T> o) {
			long diff = (long) o.priority - priority;
			return 0l == diff ? 0 : 0l > diff ? -1 : 1;
		}
	}

	private static class PriorityTaskComparator implements Comparator<Runnable> {

		public int compare(final Runnable left, final Runnable right) {
			// Every queued Runnable must be a PriorityTask. Tasks passed straight to execute()
			// skip newTaskFor and can cause ClassCastException here when the queue compares them,
			// so submit tasks through submit().
			return ((PriorityTask) left).compareTo(((PriorityTask) right));
		}
	}

	/**
	 * Constructs a priority thread pool executor with a core pool size of 0, an unbounded maximum pool size and a
	 * keep-alive time of 60 seconds.
	 */
	public PriorityExecutor() {
		// The queue is unbounded, so offers never fail and ThreadPoolExecutor never starts threads
		// beyond the core size. With a core size of 0, queued tasks run on a single thread, which
		// exits after 60 idle seconds.
		super(0, Integer.MAX_VALUE, 60l, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(INITIAL_CAPACITY, new PriorityTaskComparator()));
	}

	
	/**
	 * Constructs a priority thread pool executor with a core pool size of 0, an unbounded maximum pool size and a
	 * keep-alive time of 60 seconds.
	 * 
	 * @param threadFactory
	 *            the factory to use when the executor creates a new thread.
	 * @throws NullPointerException
	 *             if the threadFactory is {@code null}.
	 */
	public PriorityExecutor(ThreadFactory threadFactory) {
		super(0, Integer.MAX_VALUE, 60l, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(INITIAL_CAPACITY, new PriorityTaskComparator()), threadFactory);
	}

	
	/**
	 * Constructs a priority thread pool executor with a core pool size of 0, an unbounded maximum pool size and a
	 * keep-alive time of 60 seconds.
	 * 
	 * @param handler
	 *            the handler to use when a task is rejected.
	 * @throws NullPointerException
	 *             if the handler is {@code null}.
	 */
	public PriorityExecutor(RejectedExecutionHandler handler) {
		super(0, Integer.MAX_VALUE, 60l, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(INITIAL_CAPACITY, new PriorityTaskComparator()), handler);
	}

	
	/**
	 * Constructs a priority thread pool executor with a core pool size of 0, an unbounded maximum pool size and a
	 * keep-alive time of 60 seconds.
	 * 
	 * @param threadFactory
	 *            the factory to use when the executor creates a new thread.
	 * @param handler
	 *            the handler to use when a task is rejected.
	 * @throws NullPointerException
	 *             if the threadFactory or the handler is {@code null}.
	 */
	public PriorityExecutor(ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(0, Integer.MAX_VALUE, 60l, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(INITIAL_CAPACITY, new PriorityTaskComparator()), threadFactory, handler);
	}
	
	
	
	/**
	 * @param corePoolSize the number of threads to keep in the pool
	 * @param maximumPoolSize the maximum number of threads in the pool
	 * @param threadFactory the factory to use when the executor creates a new thread
	 * @see java.util.concurrent.ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, java.util.concurrent.BlockingQueue, ThreadFactory)
	 * @throws NullPointerException if the threadFactory is null
	 */
	public PriorityExecutor(int corePoolSize, int maximumPoolSize,ThreadFactory threadFactory) {
		// Exactly corePoolSize threads run tasks, since the unbounded queue never triggers growth
		// toward maximumPoolSize. ThreadPoolExecutor rejects a maximum below the core size.
		super(corePoolSize, maximumPoolSize, 60l, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(INITIAL_CAPACITY, new PriorityTaskComparator()), threadFactory);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		// Tasks that are not Prioritizers get priority 0, so they run after positive priorities
		// and before negative ones.
		if (callable instanceof Prioritizer) {
			return new PriorityTask<T>(((Prioritizer) callable).getPriority(), callable);
		}
		return new PriorityTask<T>(0, callable);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		if (runnable instanceof Prioritizer) {
			return new PriorityTask<T>(((Prioritizer) runnable).getPriority(), runnable, value);
		}
		return new PriorityTask<T>(0, runnable, value);
	}

}
