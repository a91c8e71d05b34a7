package com.tallmaple.gcl;

/**
 * Stand-in for the TM management daemon's client library, GCL (which can't be had): an error
 * the daemon reports for a request.
 */
public class GclErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public GclErrorException(String message) {
		super(message);
	}

	public GclErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
