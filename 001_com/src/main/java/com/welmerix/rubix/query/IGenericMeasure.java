/*
 * Exposes a generic measure's intermediary and flow measures, its value convertor and one flag.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;

public interface IGenericMeasure {

	IMeasure getIntermediaryMeasure();
	
	IDimensionValueTransformer getConvertor();
	
	IMeasure getFlowMeasure();
	
	boolean isNoAggregatableNoDisjoint();
}
