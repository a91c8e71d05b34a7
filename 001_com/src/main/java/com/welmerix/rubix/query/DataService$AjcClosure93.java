/*
 * Around closure for DataService.mergeData_aroundBody92; its state holds the service, the
 * AggregateTableData, the cache AbstractTableData and the join point, and run replays them into
 * the static body.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.AggregateTableData;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataService$AjcClosure93 extends AroundClosure {

	public DataService$AjcClosure93(Object[] args) {
		super(args);
	}

	/**
	 * Unlike the other DataService closures there is no target slot, and the body returns nothing,
	 * so run hands null back to the advice.
	 */
	public Object run(Object[] args) {
		Object[] state = this.state;
		DataService ajc$this = (DataService) state[0];
		AggregateTableData aggTable = (AggregateTableData) state[1];
		AbstractTableData cacheTableData = (AbstractTableData) state[2];
		JoinPoint thisJoinPoint = (JoinPoint) state[3];
		DataService.mergeData_aroundBody92(ajc$this, aggTable, cacheTableData, thisJoinPoint);
		return null;
	}
}
