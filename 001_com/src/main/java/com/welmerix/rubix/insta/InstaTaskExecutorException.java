package com.welmerix.rubix.insta;

/**
 * Thrown by Insta Task Executor.
 *
 */
public class InstaTaskExecutorException extends Exception {

	/**
	 * Constructor
	 */
	public InstaTaskExecutorException() {
		super();
	}

	/**
	 * Constructor
	 * @param arg0 Exception message
	 */
	public InstaTaskExecutorException(String arg0) {
		super(arg0);
	}
	
	/**
	 * Constructor
	 * @param arg0 Exception cause
	 */
	public InstaTaskExecutorException(Throwable arg0) {
		super(arg0);
	}

	/**
	 * Constructor
	 * @param arg0 Exception message
	 * @param arg1 Exception cause
	 */
	public InstaTaskExecutorException(String arg0, Throwable arg1) {
		// executeTask uses this form for interrupts, timeouts, unmapped errors and disabled
		// redirects, keeping the underlying exception as cause.
		super(arg0, arg1);
	}
}
