/*
 * Checks that topK with a reversed order keeps the three largest of six integers, compared as a
 * set since their order is not asserted.
 */
package com.welmerix.rubix.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class UnsortedTopKTest {

	@Test
	public void keepsTheSameRowsAsSortingAndTakingK() {
		HashSet<Integer> top = new HashSet<Integer>(UnsortedTopK.topK(Arrays.asList(5, 1, 9, 3, 7, 8), 3,
				Collections.reverseOrder()));
		assertEquals(new HashSet<Integer>(Arrays.asList(9, 8, 7)), top);
	}
}
