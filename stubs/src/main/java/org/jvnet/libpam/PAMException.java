/*
 * Stand-in for org.jvnet.libpam.PAMException of the patched PAM library (which can't be had): the
 * refusal of a PAM call, carrying the PAM return code (PAM_PERM_DENIED 6, PAM_AUTH_ERR 7,
 * PAM_MODULE_UNKNOWN 28, -1 when no PAM code applies).
 */
package org.jvnet.libpam;

public class PAMException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public PAMException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public PAMException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
