/*
 * Around closure for the servAggregate call made in GrowthTransformer.init: state holds the
 * transformer, the DataService target, the previous-period request and the join point, and run
 * returns the body's response.
 */
package com.welmerix.rubix.query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GrowthTransformer$AjcClosure1 extends AroundClosure {

	public GrowthTransformer$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		GrowthTransformer ajc$this = (GrowthTransformer) state[0];
		DataService ajc$target = (DataService) state[1];
		IQueryRequest previousMonthRequest = (IQueryRequest) state[2];
		JoinPoint thisJoinPoint = (JoinPoint) state[3];
		return GrowthTransformer.servAggregate_aroundBody0(ajc$this, ajc$target, previousMonthRequest, thisJoinPoint);
	}
}
