package com.welmerix.rubix.configuration;

import com.welmerix.rubix.query.ISubQueryCachePolicy;
import com.welmerix.rubix.query.SubQueryCachePolicyInput;

/**
 * A sub-query's answer is kept while the local sub-query cache holds fewer keys than
 * SubqueryCacheSizeInLocalMode.
 */
public class RubixSubQueryCachePolicy implements ISubQueryCachePolicy {

	@Override
	public boolean isCacheable(SubQueryCachePolicyInput input) {
		return input.getNoOfKeysPresentInCache() < RubixProperties.SubqueryCacheSizeInLocalMode.getIntValue();
	}
}
