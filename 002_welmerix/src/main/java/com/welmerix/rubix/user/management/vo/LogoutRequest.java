/*
 * Empty serializable logout request, typed as an IHttpUMRequest so it travels with the other
 * requests.
 */
package com.welmerix.rubix.user.management.vo;

import java.io.Serializable;

public class LogoutRequest implements Serializable, IHttpUMRequest {

	private static final long serialVersionUID = 5953978868713413062L;
	
	public LogoutRequest() {/*NOOP*/}

}
