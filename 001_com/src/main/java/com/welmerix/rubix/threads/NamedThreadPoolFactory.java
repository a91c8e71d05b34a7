package com.welmerix.rubix.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of a pool with a prefix and a running number, so they can be told apart in
 * thread dumps and logs.
 */
public class NamedThreadPoolFactory implements ThreadFactory {

	private final String prefix;

	private final int priority;

	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadPoolFactory(String prefix) {
		this(prefix, Thread.NORM_PRIORITY);
	}

	public NamedThreadPoolFactory(String prefix, int priority) {
		this.prefix = prefix;
		this.priority = priority;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
		thread.setDaemon(true);
		thread.setPriority(priority);
		return thread;
	}
}
