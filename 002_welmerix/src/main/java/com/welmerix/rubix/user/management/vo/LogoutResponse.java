/*
 * Empty serializable response returned for a logout.
 */
package com.welmerix.rubix.user.management.vo;

import java.io.Serializable;

public class LogoutResponse implements Serializable {

	private static final long serialVersionUID = 6188275683235365812L;
	
	public LogoutResponse() {/*NOOP*/}

}
