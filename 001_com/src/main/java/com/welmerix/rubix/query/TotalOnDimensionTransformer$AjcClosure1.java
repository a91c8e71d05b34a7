/*
 * AspectJ around-closure whose state holds the transformer, data service, request and join point;
 * run() forwards them to TotalOnDimensionTransformer.servAggregateBody.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TotalOnDimensionTransformer$AjcClosure1 extends AroundClosure{

	public TotalOnDimensionTransformer$AjcClosure1(Object[] args){
		super(args);
	}

	public Object run(Object[] args){
		Object[] state = super.state;
		return TotalOnDimensionTransformer.servAggregateBody((TotalOnDimensionTransformer) state[0], (DataService) state[1], (IQueryRequest) state[2], (JoinPoint) state[3]);
	}
}
