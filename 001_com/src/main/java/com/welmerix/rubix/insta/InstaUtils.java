package com.welmerix.rubix.insta;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.insta.InstaErrorCode.RubixAction;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransportException;

/**
 * Utility class
 *
 */
public class InstaUtils {

	/**
	 * Throws RedirectInstaQueryException. Parses the thrown exception to construct the hostname and dtr address. 
	 * @param throwable Exception
	 * @throws InstaTaskExecutorException Exception that is thrown when Redirect functionality is turned off.
	 * @throws RedirectInstaQueryException
	 */
	public static void throwRedirectException(Throwable throwable) throws InstaTaskExecutorException ,
		RedirectInstaQueryException {
		// With redirect disabled, the Insta error surfaces as a plain InstaTaskExecutorException
		// carrying the original as cause.
		if (!RubixProperties.IsInstaQueryRedirectEnabled.getBooleanValue()) {
			throw new InstaTaskExecutorException(
					"Throwing Exception as Insta Query Redirect is not enabled in Rubix",
					throwable);
		}

		// the fifth space-separated token of the message holds ip:port
		String[] tokens = throwable.getMessage().trim().split(" ");
		String[] ipPort = new String[2];
		// The message is split on single spaces, so a doubled space yields an empty token and
		// shifts which token is fifth.
		if (tokens != null && tokens.length>=5){
			ipPort = tokens[4].trim().split(":");
		}
		if (ipPort.length < 2 || ipPort[1] == null) {
			throw new InstaTaskExecutorException(
					"Unable to read the redirect address from the Insta error message",
					throwable);
		}

		RedirectInstaQueryException redirectException = new RedirectInstaQueryException();
		redirectException.setHostIP(ipPort[0]);
		// For the message "a b c d host:9090", ipPort becomes ["host", "9090"].
		redirectException.setHostPort(Integer.parseInt(ipPort[1]));
		throw redirectException;
	}

	/**
	 * Determines whether supplied exception is a thrift exception
	 * @param cause Exception
	 * @return Flag indicating whether supplied exception is a TApplicationException, TTransportException or TProtocolException
	 */
	public static boolean isThriftException(Throwable cause) {
		return (cause instanceof TApplicationException || cause instanceof TTransportException || cause instanceof TProtocolException);
	}

	/**
	 * Gets RubixAction to be taken based on supplied exception. 
	 * @param throwable Exception
	 * @return RubixAction to be taken.
	 */
	public static RubixAction getRubixAction(Throwable throwable) {
		// Only TApplicationException is mapped. Every other exception, transport and protocol
		// errors included, gives EXCEPTION.
		if(!(throwable instanceof TApplicationException)) {
			return RubixAction.EXCEPTION;
		}
		String message = throwable.getMessage();
		//get the error code.
		if(message == null) {
			return RubixAction.EXCEPTION;
		}
		int errorCodeIndex = message.indexOf(":");
		if(errorCodeIndex < 0) {
			return RubixAction.EXCEPTION;
		}
		
		String errorCode = message.substring(0, errorCodeIndex).trim();
		// Example: "INST-2002: ..." or "inst 2002: ..." becomes INST_2002 and maps to BREAK_QUERY.
		errorCode = errorCode.toUpperCase().replace(' ', '_').replace('-', '_');
		// A name that matches no constant gives EXCEPTION.
		InstaErrorCode instaErrorCode;
		try {
			instaErrorCode = InstaErrorCode.valueOf(errorCode);
		} catch (IllegalArgumentException e) {
			return RubixAction.EXCEPTION;
		}
		return instaErrorCode.getRubixAction();
	}
}
