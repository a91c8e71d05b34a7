package com.welmerix.rubix.user.management.policy;

/**
 * What a custom policy hook is told: the request (LoginRequest or ChangePasswordRequest), whether
 * the step succeeded, and the exception when it failed.
 */
public class PolicyHookInput {

	private Object request;
	private boolean status;
	private Exception exception;

	public PolicyHookInput(Object request, boolean status, Exception exception) {
		this.request = request;
		this.status = status;
		this.exception = exception;
	}

	public Object getRequest() {
		return request;
	}

	public boolean getStatus() {
		return status;
	}

	public Exception getException() {
		return exception;
	}
}
