/*
 * Serves search requests through the Logger aspect's countersOnly around advice. search packs the
 * service, the request and a join point into GenericSearchService$AjcClosure1, whose run calls
 * search_aroundBody0. That body rejects requests while the node's system lock is held. Otherwise
 * it counts the request as in flight, delegates to SearchDataProvider and returns null for empty
 * results. Updates go straight to the provider.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.nameid.UpdateRequest;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

import rubix.exception.RubixException;

public class GenericSearchService implements ISearchService {

	SearchDataProvider searchDataProvider;
	private static JoinPoint.StaticPart ajc$tjp_0;

	static {
		ajc$preClinit();
	}
	
	public GenericSearchService(SearchConfiguration searchConfiguration) {
		searchDataProvider = new SearchDataProvider(searchConfiguration);
	}
	
	// Woven entry point: routes the call through the counters aspect
	@Override
	public SearchResponse search(SearchRequest searchRequest) {
		try {
			SearchRequest request = searchRequest;
			// A new join point is made for each call, with this service as both the executing
			// object and the target.
			JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, request);
			Logger logger = Logger.aspectOf();
			Object[] os = new Object[3];
			os[0] = this;
			os[1] = request;
			os[2] = point;
			return (SearchResponse) logger.countersOnly(((AroundClosure) new GenericSearchService$AjcClosure1(os))
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared) {
			// Any throwable from the advice, checked or not, leaves search unwrapped.
			throw rethrow(undeclared);
		}
	}
	
	@Override
	public void update(UpdateRequest updateRequest) {
		searchDataProvider.update(updateRequest);
	}

	static final SearchResponse search_aroundBody0(GenericSearchService service, SearchRequest searchRequest,
			JoinPoint point) {
		if(!RubixDistribution.getInstance().isSystemLockHeld()) {
			try{
				RubixDistribution.getInstance().increaseRubixSearchRequestCounter();
				SearchResponse searchResponse = service.searchDataProvider.search(searchRequest);
	
				List<List<Object>> searchEntries = null;
				if(searchResponse != null)	
					searchEntries = searchResponse.getResponses();
				// A null response, a null entry list and an empty list all give null, so callers
				// must treat null as no hits.
				if(searchResponse != null && searchEntries != null && !searchEntries.isEmpty())
					return searchResponse;
				else
					return null;
			}finally{
				// Runs even when the provider throws, so each increment is matched by a decrement.
				RubixDistribution.getInstance().decreaseRubixSearchRequestCounter();
			}
		}else{
			throw new RubixException(RubixExceptionConstants.ADAPTIVE_EVICTION_IN_PROGRESS.name(), "Current node is locked, Please retry after some time");
		}
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("GenericSearchService.java", GenericSearchService.class);
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "search", "com.welmerix.rubix.search.GenericSearchService",
				"com.welmerix.rubix.search.SearchRequest", "searchRequest", "", "com.welmerix.rubix.search.SearchResponse"),
				25);
	}

	// Rethrows any throwable unchecked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so the cast lets a checked
		// throwable escape without being declared. The method never returns normally.
		throw (T) thrown;
	}

}
