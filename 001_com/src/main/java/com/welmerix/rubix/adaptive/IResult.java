/*
 * Outcome of a service call: a success flag, an optional exception, a message and a response
 * object.
 */
package com.welmerix.rubix.adaptive;

public interface IResult {

	boolean getStatus();
	
	Throwable getException();
	
	String getResponseMessage();
	
	Object getResponseObject();
}
