/*
 * AspectJ around closure for a second RubixCache get path. run casts the captured state slots and
 * returns whatever RubixCache.get_aroundBody14 returns.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RubixCache$AjcClosure15 extends AroundClosure {

	public RubixCache$AjcClosure15(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Uses the same slot layout as the get_aroundBody10 closure. Slots 3 and 4 are unboxed to
		// long, and the join point sits last at slot 10.
		return RubixCache.get_aroundBody14((RubixCache) state[0],
				(RubixCache) state[1], 
				(LinkedHashMap) state[2],
				Conversions.longValue(state[3]),
				Conversions.longValue(state[4]),
				(FilterRequest) state[5], 
				(Collection) state[6],
				(Collection) state[7],
				(RequestDataType) state[8],
				(QueryOptionalParam) state[9],
				(JoinPoint) state[10]);
	}
}
