/*
 * Translates integer login error codes into string codes from RubixExceptionConstants through a
 * fixed static map, returning UNKNOWN_ERROR_IN_LOGIN for any code not in it.
 */
package com.welmerix.rubix.user.management.exceptions;

import java.util.HashMap;
import java.util.Map;

public class DefaultPamExceptionCodeResolver implements IExceptionCodeResolver {

	/**
	 * Filled once when the class loads and only read afterwards; it holds the four keys put below.
	 */
	private static Map<Integer, String> exceptionCodeMap = new HashMap<Integer, String>();

	static {
		exceptionCodeMap.put(-1, RubixExceptionConstants.LOGIN_FAILED.toString());
		exceptionCodeMap.put(7, RubixExceptionConstants.PAM_AUTHENTICATION_FAILURE.toString());
		exceptionCodeMap.put(6, RubixExceptionConstants.PAM_AUTHENTICATION_PERMISSION_DENIED.toString());
		exceptionCodeMap.put(28, RubixExceptionConstants.PAM_MODULE_UNKNOWN.toString());
	}

	@Override
	public String getExceptionStringCode(int exceptionCode) {
		String returnCode = exceptionCodeMap.get(exceptionCode);
		// An unmapped code, for example 5, yields UNKNOWN_ERROR_IN_LOGIN instead of null.
		if (returnCode == null) {
			returnCode = RubixExceptionConstants.UNKNOWN_ERROR_IN_LOGIN.toString();
		}
		return returnCode;
	}

}
