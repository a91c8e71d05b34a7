package com.tallmaple.common;

/**
 * Stand-in for the TM management daemon's logging library (which can't be had): the bit mask
 * handed to Syslog.Init.
 */
public class LcLogOptions {

	private final long value;

	public LcLogOptions(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
