/*
 * Keeps one process-wide map from a query's request collection plus sub-query filter to its
 * AggregateTableData, reached through a lazily created singleton. get, put and remove each wrap
 * their two arguments in a fresh CacheKey, so a lookup hits only when both parts equal those used
 * at put time.
 */
package com.welmerix.rubix.distributed.query;

import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.SubQueryFilter;
import com.welmerix.rubix.query.data.AggregateTableData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopKCache {
	
	private static Logger logger = LoggerFactory.getLogger(TopKCache.class);
	/**
	 * The synchronized wrapper makes each single get, put or remove atomic, but a get followed by
	 * a put is not one step.
	 */
	private Map<CacheKey, AggregateTableData> cache = Collections.synchronizedMap(new HashMap<CacheKey, AggregateTableData>());
	/**
	 * volatile lets the unlocked check in getInstance see a fully built instance.
	 */
	private static volatile TopKCache instance = null;

	private TopKCache() {
		
	}

	public static TopKCache getInstance() {
		if (instance == null) {
			synchronized (TopKCache.class) {
				// Checking again inside the lock stops two threads that both saw null from
				// creating two caches.
				if (instance == null)
					instance = new TopKCache();
			}
		}
		return instance;
	}

	public AggregateTableData get(Collection<IQueryRequest> request, SubQueryFilter subQueryFilter) {
		return cache.get(new CacheKey(request , subQueryFilter));
	}

	public void put(Collection<IQueryRequest> request, SubQueryFilter subQueryFilter, AggregateTableData table) {
		logger.info("Putting request : {} , subQueryFilter : {} from the cache ", request, subQueryFilter);
		cache.put(new CacheKey(request , subQueryFilter), table);
	}
	
	public void remove(Collection<IQueryRequest> request, SubQueryFilter subQueryFilter) {
		logger.info("Removing request : {} , subQueryFilter : {} from the cache ", request, subQueryFilter);
		cache.remove(new CacheKey(request , subQueryFilter));
	}
	
	private class CacheKey {
		
		/**
		 * The key keeps the caller's collection itself, so changing that collection after put
		 * changes the hash and the entry can no longer be found.
		 */
		private Collection<IQueryRequest> request;
		private SubQueryFilter subQueryFilter;

		public CacheKey(Collection<IQueryRequest> request, SubQueryFilter subQueryFilter) {
			this.request = request;
			this.subQueryFilter = subQueryFilter;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((request == null) ? 0 : request.hashCode());
			result = prime * result
					+ ((subQueryFilter == null) ? 0 : subQueryFilter.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CacheKey other = (CacheKey) obj;
			if (request == null) {
				if (other.request != null)
					return false;
			} else if (!request.equals(other.request))
				return false;
			if (subQueryFilter == null) {
				if (other.subQueryFilter != null)
					return false;
			} else if (!subQueryFilter.equals(other.subQueryFilter))
				return false;
			return true;
		}
		
		
	}

}
