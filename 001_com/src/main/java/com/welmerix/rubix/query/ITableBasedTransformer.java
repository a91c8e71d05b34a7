package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IUnknownEntity;
import com.welmerix.rubix.rules.NameIdType;

/**
 * Converts values from one dimension to another. Used by Framework internally
 */
public interface ITableBasedTransformer<F, T> extends IDimensionValueTransformer<F, T> {

	/**
	 * Raw Class of the name-id table that backs this transformer.
	 */
	public Class getNameIdTable();
	public IUnknownEntity getUnknownEntity();
	public NameIdType getNameIdType();
}
