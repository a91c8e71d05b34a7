/*
 * Decides from a SubQueryCachePolicyInput whether a sub-query may be cached.
 */
package com.welmerix.rubix.query;

public interface ISubQueryCachePolicy {

	public boolean isCacheable(SubQueryCachePolicyInput subQueryCachePolicyInput);
}
