package com.tallmaple.gcl;

/**
 * Stand-in for the TM management daemon's client library, GCL (which can't be had): the value of
 * a binding.
 */
public class BnAttribValue {

	private final String value;

	public BnAttribValue(String value) {
		this.value = value;
	}

	public String GetString() {
		return value;
	}
}
