/*
 * Classifies cache types on two axes: timeseries or aggregate, and all-entities or single-entity.
 * ALL_TREE, SINGLE_ENTITY_TREE and ALL_HOUR_BY_DAY count as timeseries. Every other non-timeseries
 * type is aggregate, and single-entity is the complement of all.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.core.ICacheType;

/**
 * Enum embodying different types of Cache that can be put.
 *
 */
public enum CacheType implements ICacheType {

	ALL_TIMESERIES, ALL_AGGREGATE, SINGLE_ENTITY_AGGREGATE, SINGLE_ENTITY_TIMESERIES, ALL_TREE, 
	SINGLE_ENTITY_TREE, ALL_HOUR_BY_DAY, @Deprecated ALL_AGGREGATE_RANGE, SINGLE_ENTITY_AGGREGATE_RANGE;

	public boolean isTimeseries(){
		if(this == ALL_TIMESERIES || this == SINGLE_ENTITY_TIMESERIES || this == ALL_TREE || this == SINGLE_ENTITY_TREE || this == ALL_HOUR_BY_DAY){
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isHourByDay(){
		if(this == ALL_HOUR_BY_DAY){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Aggregate types map to the timeseries type with the same scope. For example,
	 * ALL_AGGREGATE_RANGE gives ALL_TIMESERIES and SINGLE_ENTITY_AGGREGATE_RANGE gives
	 * SINGLE_ENTITY_TIMESERIES.
	 */
	public CacheType getTimeseriesCounterPart(){
		if(this.isTimeseries()) {
			return this;
		}
		if(this == ALL_AGGREGATE || this == ALL_AGGREGATE_RANGE){
			return ALL_TIMESERIES;
		} else {
			return SINGLE_ENTITY_TIMESERIES;
		}
	}
	
	/**
	 * Anything that falls through the checks maps to ALL_TIMESERIES. This covers
	 * SINGLE_ENTITY_TIMESERIES and also SINGLE_ENTITY_AGGREGATE_RANGE.
	 */
	public CacheType getAllCounterPart(){
		if(this.isAll()) {
			return this;
		}
		if(this == SINGLE_ENTITY_AGGREGATE){
			return ALL_AGGREGATE;
		} 
		else if(this == SINGLE_ENTITY_TREE)
			return ALL_TREE;
		else
			return ALL_TIMESERIES;
	}
	
	@Override
	public boolean isAggregate() {
		return !(this.isTimeseries());
	}

	@Override
	public boolean isAll() {
		if(this == ALL_TIMESERIES || this == ALL_AGGREGATE || this == ALL_AGGREGATE_RANGE || this == ALL_TREE || this == ALL_HOUR_BY_DAY){
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isSingleEntity() {
		return !(this.isAll());
	}

	@Override
	public String getName() {
		return this.name();
	}
}
