/*
 * Takes a sub-query filter and returns the filter to use afterwards.
 */
package com.welmerix.rubix.query;

public interface IFilterPostProcessor {

	SubQueryFilter process(SubQueryFilter subQueryFilter);
}
