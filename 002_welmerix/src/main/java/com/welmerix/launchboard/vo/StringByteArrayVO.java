/*
 * Pairs a string key with a byte array, carried as one serializable value.
 */
package com.welmerix.launchboard.vo;

import java.io.Serializable;

/**
 * A board or flow id with its stored data.
 */
public class StringByteArrayVO implements Serializable {

	private static final long serialVersionUID = 2870734935214465283L;

	private String key;
	private byte[] value;

	public StringByteArrayVO() {
	}

	public StringByteArrayVO(String key, byte[] value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Prints the data length instead of its bytes, and gives 0 when the value is null.
		return "StringByteArrayVO [key=" + key + ", length=" + (value == null ? 0 : value.length) + "]";
	}
}
