package com.welmerix.rubix.core;

import com.welmerix.rubix.query.IDimensionValueTransformer;

public interface IRelationalDimension  extends ICubeProperty{

	/**
	 * Redeclares ICubeProperty.getName, so the uniqueness rule among a cube's properties applies
	 * here too.
	 */
	public String getName();
	
	public Class getType();

	/***
	 * @return the dimension value transformer for this dimension, null if not
	 *         applicable
	 */
	public IDimensionValueTransformer getConverter();

	/***
	 * @return the name table name for this dimension
	 */
	public Class getNameIdTable();

	/***
	 * @return the unknown entity
	 */
	public IUnknownEntity getUnknownEntity();
}
