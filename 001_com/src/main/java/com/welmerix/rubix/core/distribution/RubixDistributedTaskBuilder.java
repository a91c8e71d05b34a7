/*
 * Serves as both the builder and the built task for distributed execution. Setters record a
 * callable, a timeout and two policies, and build copies them into a new instance of the same
 * class. Execution defaults to ALL and failover to NO_FAILOVER.
 */
package com.welmerix.rubix.core.distribution;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.infinispan.distexec.DefaultExecutorService;
import org.infinispan.distexec.DistributedTask;
import org.infinispan.distexec.DistributedTaskBuilder;
import org.infinispan.distexec.DistributedTaskExecutionPolicy;
import org.infinispan.distexec.DistributedTaskFailoverPolicy;

public class RubixDistributedTaskBuilder<T> implements DistributedTask<T>, DistributedTaskBuilder<T> {
	
	private Callable<T> callable;
    private long timeout;
    private DistributedTaskExecutionPolicy executionPolicy = DistributedTaskExecutionPolicy.ALL;
    private DistributedTaskFailoverPolicy failoverPolicy = DefaultExecutorService.NO_FAILOVER;
    
	/**
	 * The timeout is stored as given here, while the timeout(time, unit) setter converts to
	 * milliseconds first.
	 */
	public RubixDistributedTaskBuilder(long taskTimeout){
		this.timeout = taskTimeout;
	}
	public DistributedTaskBuilder<T> callable(Callable<T> callable) {
		if ( callable == null )
	         throw new IllegalArgumentException("Callable cannot be null");
	      this.callable = callable;
	      return this;
	}

	public DistributedTaskBuilder<T> timeout(long time, TimeUnit unit) {
		// For example, 2 SECONDS becomes 2000.
		long timeoutInMillis = TimeUnit.MILLISECONDS.convert(time, unit);
		this.timeout = timeoutInMillis;
		return this;
	}

	public DistributedTaskBuilder<T> executionPolicy(DistributedTaskExecutionPolicy policy) {
		if ( policy == null )
	         throw new IllegalArgumentException("DistributedTaskExecutionPolicy cannot be null");
	      this.executionPolicy = policy;
	      return this;
	}

	public DistributedTaskBuilder<T> failoverPolicy(DistributedTaskFailoverPolicy policy) {
		// Unlike the execution policy, a null failover policy is not an error; it restores
		// NO_FAILOVER.
		if ( policy == null ) {
	         this.failoverPolicy = DefaultExecutorService.NO_FAILOVER;
	      }
	      else {
	         this.failoverPolicy = policy;
	      }
	      return this;
	}

	/**
	 * Goes through the checking setters, so building before a callable has been set throws
	 * IllegalArgumentException.
	 */
	public DistributedTask<T> build() {
		RubixDistributedTaskBuilder<T> task = new RubixDistributedTaskBuilder<T>(timeout);
		task.callable(callable);
		task.executionPolicy(executionPolicy);
		task.failoverPolicy(failoverPolicy);
		return task;
	}

	/**
	 * Returns the stored value, which is in milliseconds when the unit-taking setter was used.
	 */
	public long timeout() {
		return timeout;
	}

	public DistributedTaskExecutionPolicy getTaskExecutionPolicy() {
		return executionPolicy;
	}

	public DistributedTaskFailoverPolicy getTaskFailoverPolicy() {
		return failoverPolicy;
	}

	public Callable<T> getCallable() {
		return callable;
	}

}
