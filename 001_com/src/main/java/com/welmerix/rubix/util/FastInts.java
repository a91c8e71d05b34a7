package com.welmerix.rubix.util;

import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.List;

/**
 * Conversions between int arrays and lists of Integer for tuple keys. A list compares by its
 * values (List.equals), so it can key a hash map where an int[] could not.
 */
public final class FastInts {

	private FastInts() {
	}

	/**
	 * @return a fixed-size list backed by values
	 */
	public static List<Integer> asList(int... values) {
		return Ints.asList(values);
	}

	public static int[] toArray(Collection<? extends Number> values) {
		return Ints.toArray(values);
	}
}
