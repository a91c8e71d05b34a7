/*
 * Checks how InstaUtils.getRubixAction maps errors: the INST code before the colon of a
 * TApplicationException message picks RETRY, BREAK_QUERY or REDIRECT, and a message with no code
 * gives EXCEPTION.
 */
package com.welmerix.rubix.insta;

import static org.junit.Assert.assertEquals;

import com.welmerix.rubix.insta.InstaErrorCode.RubixAction;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

/**
 * How the executor reads an error of Insta: the code before the colon picks the action.
 */
public class InstaUtilsTest {

	/**
	 * The type is fixed, so only the message varies between cases.
	 */
	private static TApplicationException insta(String message) {
		return new TApplicationException(TApplicationException.INTERNAL_ERROR, message);
	}

	@Test
	public void errorCodeOfTheMessagePicksTheAction() {
		assertEquals(RubixAction.RETRY, InstaUtils.getRubixAction(insta("INST-1001: no bins loaded yet")));
		assertEquals(RubixAction.BREAK_QUERY, InstaUtils.getRubixAction(insta("INST-2002: query broken")));
		assertEquals(RubixAction.REDIRECT, InstaUtils.getRubixAction(insta("INST-3003: redirect to 10.0.0.1:11111")));
		assertEquals(RubixAction.EXCEPTION, InstaUtils.getRubixAction(insta("Internal error processing getAllBinTypes")));
		// A retry code carried by a transport exception still gives EXCEPTION.
		assertEquals(RubixAction.EXCEPTION, InstaUtils.getRubixAction(new TTransportException("INST-1001: closed")));
	}
}
