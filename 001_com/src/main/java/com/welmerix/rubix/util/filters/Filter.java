/*
 * A predicate deciding whether one object passes a filter.
 */
package com.welmerix.rubix.util.filters;

public interface Filter<T> {
	public boolean accept(T src);
}
