package com.welmerix.rubix.user.management.vo;

import java.io.Serializable;

/**
 * A change to the logged-in user's own profile; only the time zone can change.
 */
public class ModifyProfileRequest implements Serializable, IHttpUMRequest {

	private static final long serialVersionUID = -6452860213526120394L;

	private String timeZone;

	public ModifyProfileRequest() {/*NOOP*/}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	public String toString() {
		return new StringBuilder("ModifyProfileRequest [timeZone=").append(timeZone).append("]").toString();
	}
}
