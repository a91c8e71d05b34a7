/*
 * A pair of strings compared and hashed by both fields, so lists of pairs in a QueryRequest
 * compare by content and order.
 */
package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;

/**
 * A name and its value as a Flex client sends them: a dimension filter, or a request parameter
 * named by its key.
 */
public class NameValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	/**
	 * Leaves both fields null, for filling through the setters.
	 */
	public NameValue() {
	}

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Name first, then value: name "a" with a null value gives 31 * (31 * 1 + 97) + 0 = 3968.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		NameValue other = (NameValue) obj;
		// A null field matches only a null field of the other pair.
		return (name == null ? other.name == null : name.equals(other.name))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public String toString() {
		return "NameValue [name=" + name + ", value=" + value + "]";
	}
}
