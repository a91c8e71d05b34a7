package com.welmerix.rubix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Picks the k first items in the order a comparator gives without sorting them: the result holds
 * the same items a sort followed by taking k would, in no particular order.
 */
public final class UnsortedTopK {

	private UnsortedTopK() {
	}

	public static <T> List<T> topK(Collection<T> items, int k, Comparator<? super T> comparator) {
		if (k <= 0) {
			return new ArrayList<T>();
		}
		// The heap's head is the last of the k kept so far, the first to be pushed out.
		PriorityQueue<T> heap = new PriorityQueue<T>(k, Collections.reverseOrder(comparator));
		for (T item : items) {
			if (heap.size() < k) {
				heap.add(item);
			} else if (comparator.compare(item, heap.peek()) < 0) {
				heap.poll();
				heap.add(item);
			}
		}
		return new ArrayList<T>(heap);
	}
}
