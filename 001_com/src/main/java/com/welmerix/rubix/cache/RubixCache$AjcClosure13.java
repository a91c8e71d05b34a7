/*
 * AspectJ around closure that hands the captured state array to
 * RubixCache.getMissingRanges_aroundBody12 and returns its result.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.LinkedHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixCache$AjcClosure13 extends AroundClosure {

	public RubixCache$AjcClosure13(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// The slot order differs from the get closures: the request data type and optional
		// parameter come before the filter request, and the join point is slot 8.
		return RubixCache.getMissingRanges_aroundBody12((RubixCache) state[0],
						(RubixCache) state[1], 
						(LinkedHashMap) state[2],
						Conversions.longValue(state[3]),
						Conversions.longValue(state[4]),
						(RequestDataType) state[5],
						(QueryOptionalParam) state[6],
						(FilterRequest) state[7], (JoinPoint) state[8]);
	}
}
