/*
 * Routes every search through the Logger aspect's countersOnly advice. search builds a join point
 * from the static part set in the static initializer. It hands the advice a
 * SearchServiceSearchClosure holding this, the request and the join point. The closure calls
 * searchBody, which runs the inherited search, and the advice's result is cast back to
 * SearchResponse.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.configuration.ConfigFactory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SearchService extends GenericSearchService{
	
	private static JoinPoint.StaticPart searchStaticPart;

	static {
		initStaticParts();
	}

	public SearchService(){
		// The search configuration comes from ConfigFactory when the service is constructed.
		super(ConfigFactory.getInstance().getBean(SearchConfiguration.class));
	}
	
	@Override
	public SearchResponse search(SearchRequest searchRequest){
		// the search runs through the counters advice of the logger aspect
		JoinPoint point = Factory.makeJP(searchStaticPart, this, this, searchRequest);
		try {
			return (SearchResponse) Logger.aspectOf().countersOnly(new SearchServiceSearchClosure(
					new Object[] { this, searchRequest, point }).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	SearchResponse searchBody(SearchRequest searchRequest, JoinPoint point) {
	    // Calling super.search reaches GenericSearchService directly; calling search would go
	    // through the advice again.
	    return super.search(searchRequest);
	}

	private static void initStaticParts() {
		Factory factory = new Factory("SearchService.java", SearchService.class);
		searchStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "search", "com.welmerix.rubix.search.SearchService",
				"com.welmerix.rubix.search.SearchRequest", "searchRequest", "", "com.welmerix.rubix.search.SearchResponse"),
				16);
	}

	// rethrows any throwable unchanged, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes this cast unchecked, so any throwable, checked or not, propagates
		// unchanged.
		throw (T) thrown;
	}
	
}
