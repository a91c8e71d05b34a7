package com.tallmaple.gcl;

/**
 * Stand-in for the TM management daemon's client library, GCL (which can't be had): one binding,
 * a node's full path and its value.
 */
public class BnBinding {

	private final String name;
	private final BnAttribValue value;

	public BnBinding(String name, String value) {
		this.name = name;
		this.value = new BnAttribValue(value);
	}

	public String GetName() {
		return name;
	}

	public BnAttribValue GetValue() {
		return value;
	}
}
