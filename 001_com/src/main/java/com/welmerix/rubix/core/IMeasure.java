/*
 * Describes one measure of a cube: its kind, data type and range, the numeric and binary functions
 * that aggregate it, and flags for subtraction, optimization, compression and attribute value
 * sketches, plus a linked compressed dimension.
 */
package com.welmerix.rubix.core;

public interface IMeasure extends ICubeProperty{
	/***
	 * should return integer in range [0, 255]
	 */
	public int priority();

	public MeasureType getType();
	
	public String getExternalName();

	public INumericFunction getAggregationFunction();
	
	public BinaryFunction getBinaryFunction();
	

	/*
	 * returns data type of this measure
	 */
	public Class<? extends Object> getDataType();

	public MeasureRange getMeasureRange();

	public boolean isSubtractible();
	
	public boolean isOptimizable();
	
	public boolean isCompressable();
	
	public boolean isAttributeValueSketch();
	
	public IDimension getCompressedDimension();

}
