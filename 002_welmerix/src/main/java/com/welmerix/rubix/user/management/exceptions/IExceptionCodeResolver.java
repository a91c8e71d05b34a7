/*
 * Contract for turning a numeric login error code into a string code.
 */
package com.welmerix.rubix.user.management.exceptions;

public interface IExceptionCodeResolver {

	public String getExceptionStringCode(int exceptionCode);
	
}
