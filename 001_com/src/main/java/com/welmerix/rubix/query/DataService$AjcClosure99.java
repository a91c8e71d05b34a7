/*
 * Around closure replaying a DataService.prepareRequestForRemote call: run reads seven state slots
 * in order, unboxes the prepDistributable flag and hands the request, flag and both measure sets
 * to the static body.
 */
package com.welmerix.rubix.query;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure99 extends AroundClosure {

	public DataService$AjcClosure99(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		DataService ajc$this = (DataService) state[0];
		DataService ajc$target = (DataService) state[1];
		// Cast to QueryRequest rather than IQueryRequest, so the caller must store that concrete
		// type here.
		QueryRequest request = (QueryRequest) state[2];
		boolean prepDistributable = Conversions.booleanValue(state[3]);
		Set derivedDisjointMeasureSet = (Set) state[4];
		Set disjointDistributedMeasures = (Set) state[5];
		JoinPoint thisJoinPoint = (JoinPoint) state[6];
		return DataService.prepareRequestForRemote_aroundBody98(ajc$this, ajc$target, request, prepDistributable, derivedDisjointMeasureSet, disjointDistributedMeasures, thisJoinPoint);
	}
}
