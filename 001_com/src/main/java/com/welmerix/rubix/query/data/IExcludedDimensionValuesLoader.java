package com.welmerix.rubix.query.data;

import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.query.IGenericDimension;

import java.util.Set;

public interface IExcludedDimensionValuesLoader {
	
	/**
	 * @param table The input table
	 * @return Returns all dimensions which have ignore values
	 */
	public Set<IGenericDimension> getIgnoredDimensionSet(Table<Integer, ICubeProperty, Object> table);

	/**
	 * @param table The input table
	 * @param row row representing one record of the table
	 * @param tableIgnoredDimensions the set returned from getIgnoredDimensionSet
	 * @return true if the value for this field is to be ignored
	 */
	public boolean hasIgnoredDimension(Table<Integer, ICubeProperty, Object> table, Integer row, Set<IGenericDimension> tableIgnoredDimensions);
	
	/**
	 * Returns the subset of the given dimensions that have ignored values configured.
	 */
	public Set<IGenericDimension> getIgnoredDimensionSet(Set<IGenericDimension> genericDimensions);
	
	/**
	 * True when at least one value is listed to ignore for this dimension.
	 */
	public boolean isIgnoredDimension(IGenericDimension genericDimension);

}
