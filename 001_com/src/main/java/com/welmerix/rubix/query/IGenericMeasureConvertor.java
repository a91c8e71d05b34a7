/*
 * Exposes an intermediary measure, a flow measure, a value convertor and a comparator for
 * ordering.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;

import java.util.Comparator;

public interface IGenericMeasureConvertor {

	IMeasure getIntermediaryMeasure();
	
	IDimensionValueTransformer getConvertor();
	
	IMeasure getFlowMeasure();
	
	Comparator getComparator();
}
