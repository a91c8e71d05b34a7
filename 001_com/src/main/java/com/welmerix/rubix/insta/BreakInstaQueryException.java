package com.welmerix.rubix.insta;

/**
 * Thrown when Insta Query itself fails to execute properly on Insta side
 *
 */
public class BreakInstaQueryException extends Exception {

	private static final long serialVersionUID = 382475352593393953L;

	/**
	 * Constructor
	 */
	public BreakInstaQueryException() {
		super();
	}

	/**
	 * Constructor
	 * @param arg0 Exception message
	 */
	public BreakInstaQueryException(String arg0) {
		super(arg0);
	}
	
	/**
	 * Constructor
	 * @param arg0 Exception cause
	 */
	public BreakInstaQueryException(Throwable arg0) {
		// executeTask uses this form for a BREAK_QUERY error, passing the Insta-side exception, so
		// getCause() holds the original error.
		super(arg0);
	}

	/**
	 * Constructor
	 * @param arg0 Exception message
	 * @param arg1 Exception cause
	 */
	public BreakInstaQueryException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
}
