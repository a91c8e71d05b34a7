/*
 * Enum of built-in measures implementing IMeasure. Its one constant, UNIQUE_COUNT, is named
 * "count" and holds Double values. The two-argument constructor defaults the aggregation function
 * to Function.ADD, so counts are combined by summing.
 */
package com.welmerix.rubix.core;

public enum CoreMeasure implements IMeasure {

	UNIQUE_COUNT("count", Double.class);
				
	private CoreMeasure(String name,  Class<? extends Object> dataType, INumericFunction function) {
		this.name = name;
		this.function = function;
		this.dataType = dataType;
	}
	
	private CoreMeasure(String name,  Class<? extends Object> dataType) {
		// Function.ADD starts from 0.0, so aggregating the counts 3 and 4 gives 0 + 3 + 4 = 7.
		this(name, dataType, Function.ADD );		
	}

	/**
	 * These fields are set only in the three-argument constructor, which the two-argument one
	 * delegates to.
	 */
	private String name;
	private INumericFunction function;
	private Class<? extends Object> dataType;
	
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public BinaryFunction getBinaryFunction() {
		return null;
	}

	@Override
	public INumericFunction getAggregationFunction() {
		return function;
	}

	@Override
	public MeasureRange getMeasureRange() {
		return MeasureRange.DEFAULT;
	}

	@Override
	public boolean isSubtractible() {
		return false;
	}

	@Override
	public Class<? extends Object> getDataType() {
		return dataType;
	}

	@Override
	public int priority() {
		return 0;
	}

	@Override
	public boolean isCompressable() {
		return false;
	}

	@Override
	public IDimension getCompressedDimension() {
		return null;
	}

	@Override
	public String getExternalName() {
		return null;
	}

	@Override
	public boolean isAttributeValueSketch() {
		return false;
	}

	@Override
	public boolean isOptimizable() {
		return true;
	}

	@Override
	public MeasureType getType() {
		return null;
	}

}
