/*
 * Empty serializable request for validating a session, typed as an IHttpUMRequest.
 */
package com.welmerix.rubix.user.management.vo;

import java.io.Serializable;

public class ValidateSessionRequest implements Serializable, IHttpUMRequest {

	private static final long serialVersionUID = 3672544212557124043L;
	
	public ValidateSessionRequest() {/*NOOP*/}

}
