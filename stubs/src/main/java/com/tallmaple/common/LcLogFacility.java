package com.tallmaple.common;

/**
 * Stand-in for the TM management daemon's logging library (which can't be had): syslog facilities.
 */
public enum LcLogFacility {
	USER, DAEMON, LOCAL0, LOCAL1, LOCAL2, LOCAL3, LOCAL4, LOCAL5, LOCAL6, LOCAL7
}
