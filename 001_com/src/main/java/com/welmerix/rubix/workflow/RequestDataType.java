/*
 * Kinds of request data; every kind is aggregate except TimeSeries.
 */
package com.welmerix.rubix.workflow;

public enum RequestDataType {
	Aggregate, Peak, Min, 
	TimeSeries{
		
		@Override
		public boolean isAggregate(){
			return false;
		}
	};
	public boolean isAggregate(){
		return true;
	}
}
