/*
 * Holds one pair of strings, set through the two-argument constructor or the setters; the
 * no-argument constructor leaves both null, which toString prints as "null".
 */
package com.welmerix.launchboard.vo;

import java.io.Serializable;

/**
 * A board or flow id with its display name.
 */
public class StringStringVO implements Serializable {

	private static final long serialVersionUID = -4196553578372618467L;

	private String key;
	private String value;

	public StringStringVO() {
	}

	/**
	 * Stores both arguments as given, with no null or empty check.
	 */
	public StringStringVO(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "StringStringVO [key=" + key + ", value=" + value + "]";
	}
}
