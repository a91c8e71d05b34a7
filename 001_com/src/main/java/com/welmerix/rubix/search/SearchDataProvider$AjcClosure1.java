/*
 * AspectJ around-closure that lets the logging aspect resume search: run unpacks the stored
 * provider, request and join point and calls searchBody.
 */
package com.welmerix.rubix.search;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SearchDataProvider$AjcClosure1 extends AroundClosure {

	public SearchDataProvider$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		return SearchDataProvider.searchBody((SearchDataProvider) state[0], (SearchRequest) state[1],
				(JoinPoint) state[2]);
	}
}
