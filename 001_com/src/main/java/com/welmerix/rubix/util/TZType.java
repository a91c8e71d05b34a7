package com.welmerix.rubix.util;

import java.io.Serializable;

/**
 * 
 * This class is for storing the details of a timezone. 
 *
 */
class TZType implements Serializable {
	/**
	 * Fields are final and set only in the constructor, so instances are immutable.
	 */
	private static final long serialVersionUID = 1L;

	public final String name;
	
	public final int offset;
	
	public final boolean isdst;

	TZType(String name, int offset, boolean dst) {
		this.name = name;
		this.offset = offset;
		this.isdst = dst;
	}

	public String toString() {
			return "TzType: " + name + " : offs=" + offset + " dst=" + isdst;
	}
}
