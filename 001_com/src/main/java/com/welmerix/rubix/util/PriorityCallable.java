/*
 * Wraps a Callable with a fixed priority that PriorityExecutor uses to order its queue, and keeps
 * the submitting caller object for lookup through getCaller; call simply delegates.
 */
package com.welmerix.rubix.util;

import java.util.concurrent.Callable;

public class PriorityCallable<T> implements Callable<T>, PriorityExecutor.Prioritizer {

	private final int priority;
	private final Callable<T> callable;
	private final Object caller;

	public PriorityCallable(int priority, Callable<T> callable , Object caller) {
		this.priority = priority;
		this.callable = callable;
		this.caller = caller;
	}

	public int getPriority() {
		return priority;
	}
	
	public Object getCaller() {
	    return caller;
	}

	public T call() throws Exception {
		return callable.call();
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Task ").append(callable).append(" with priority ").append(priority).toString();
	}

}
