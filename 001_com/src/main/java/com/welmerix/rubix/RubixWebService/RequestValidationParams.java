package com.welmerix.rubix.RubixWebService;

import com.welmerix.rubix.query.remote.flex.QueryRequest;

/**
 * What a request validation looks at: the query a REST client sent.
 */
public class RequestValidationParams {

	private final QueryRequest queryRequest;

	public RequestValidationParams(QueryRequest queryRequest) {
		this.queryRequest = queryRequest;
	}

	public QueryRequest getQueryRequest() {
		return queryRequest;
	}
}
