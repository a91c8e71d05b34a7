/*
 * Serializable Callable that removes one TopKCache entry in the JVM where it runs, keyed by the
 * request collection and filter used for put.
 */
package com.welmerix.rubix.distributed.query;

import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.SubQueryFilter;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.Callable;

public class TopKCacheClearTask implements Callable<Boolean>, Serializable {

	private Collection<IQueryRequest> request;
	private SubQueryFilter subQueryFilter;
	
	
	public TopKCacheClearTask(Collection<IQueryRequest> request, SubQueryFilter subQueryFilter) {
		this.request = request;
		this.subQueryFilter = subQueryFilter;
	}
	@Override
	public Boolean call() throws Exception {
		TopKCache.getInstance().remove(request , subQueryFilter);
		// Returns true even when no entry existed.
		return true;
	}

}
