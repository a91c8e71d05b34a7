/*
 * Acts as a do-nothing IMeasure: every getter returns null, 0 or false, so a subclass overrides
 * only the properties it defines and inherits neutral answers for the rest.
 */
package com.welmerix.rubix.core;

public class AbstractMeasure implements IMeasure{


	@Override
	public String getName() {
		return null;
	}

	@Override
	public int priority() {
		return 0;
	}

	@Override
	public MeasureType getType() {
		return null;
	}

	@Override
	public String getExternalName() {
		return null;
	}

	@Override
	public INumericFunction getAggregationFunction() {
		return null;
	}

	@Override
	public BinaryFunction getBinaryFunction() {
		return null;
	}

	@Override
	public Class<? extends Object> getDataType() {
		return null;
	}

	@Override
	public MeasureRange getMeasureRange() {
		return null;
	}

	/**
	 * Defaults to false, so unless overridden a measure counts as not subtractible, not
	 * optimizable and not compressable.
	 */
	@Override
	public boolean isSubtractible() {
		return false;
	}

	@Override
	public boolean isOptimizable() {
		return false;
	}

	@Override
	public boolean isCompressable() {
		return false;
	}

	public boolean isHourByDay() {
		return false;
	}

	@Override
	public boolean isAttributeValueSketch() {
		return false;
	}

	@Override
	public IDimension getCompressedDimension() {
		return null;
	}

}
