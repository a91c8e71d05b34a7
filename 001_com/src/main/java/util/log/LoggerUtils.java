package util.log;

import org.slf4j.Logger;

public class LoggerUtils {

	private LoggerUtils() {
	}

	/**
	 * Logs the throwable with its whole stack trace at error level on the given logger.
	 */
	public static void printStackTraceInError(Logger logger, Throwable t) {
		logger.error(String.valueOf(t), t);
	}
}
