package com.tallmaple.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the TM management daemon's logging library (which can't be had): the process-wide
 * syslog handle. Init records the process and logger names and the severity; messages go to SLF4J.
 */
public class Syslog {

	private static final Syslog instance = new Syslog();

	private Logger logger = LoggerFactory.getLogger(Syslog.class);

	private LcLogSeverity severity = LcLogSeverity.DEBUG;

	private int threadId;

	public static Syslog get() {
		return instance;
	}

	public synchronized void Init(String processName, String loggerName, LcLogOptions options, LcMsgTags tags,
			LcLogSeverity severity, LcLogFacility facility, LcLogTargets targets) {
		this.logger = LoggerFactory.getLogger(processName + "." + loggerName);
		this.severity = severity;
		logger.debug("syslog initialised: facility {}, severity {}", facility, severity);
	}

	public synchronized void SetThreadId(int threadId) {
		this.threadId = threadId;
	}

	public int GetThreadId() {
		return threadId;
	}

	public LcLogSeverity GetSeverity() {
		return severity;
	}
}
