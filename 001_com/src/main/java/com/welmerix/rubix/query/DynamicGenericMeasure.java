/*
 * Immutable holder that pairs an intermediary measure with a value transformer, a flow measure and
 * a flag; the constructor sets all four and the getters return them unchanged, with no setters.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;

public class DynamicGenericMeasure<F, T> implements IGenericMeasure {
	
	private IMeasure intermediaryMeasure;
	private IDimensionValueTransformer<F, T> convertor;
	private IMeasure flowMeasure;
	private boolean isNoAggregatableNoDisjoint;
	
	/**
	 * Stores each argument as given, nulls included; nothing here checks that the convertor's
	 * types fit the measures.
	 */
	public DynamicGenericMeasure(IMeasure intermediaryMeasure, IDimensionValueTransformer<F, T> convertor, IMeasure flowMeasure, boolean isNoAggregatableNoDisjoint) {
		super();
		this.intermediaryMeasure = intermediaryMeasure;
		this.convertor = convertor;
		this.flowMeasure = flowMeasure;
		this.isNoAggregatableNoDisjoint = isNoAggregatableNoDisjoint;
	}
	
	@Override
	public IMeasure getIntermediaryMeasure() {
		return intermediaryMeasure;
	}
	
	@Override
	public IDimensionValueTransformer<F, T> getConvertor() {
		return convertor;
	}
	
	@Override
	public IMeasure getFlowMeasure() {
		return flowMeasure;
	}

	@Override
	public boolean isNoAggregatableNoDisjoint() {
		return isNoAggregatableNoDisjoint;
	}
}
