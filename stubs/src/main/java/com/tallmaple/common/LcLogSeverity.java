package com.tallmaple.common;

/**
 * Stand-in for the TM management daemon's logging library (which can't be had): syslog severities.
 */
public enum LcLogSeverity {
	EMERG, ALERT, CRIT, ERR, WARNING, NOTICE, INFO, DEBUG
}
