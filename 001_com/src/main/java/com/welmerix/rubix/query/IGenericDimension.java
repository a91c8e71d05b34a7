package com.welmerix.rubix.query;

import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IDimension;

import java.util.Collection;
import java.util.Comparator;

/**
 * A dimension as queries name it. It is either a cached dimension itself ({@link #getIDimension()})
 * or is derived from the cached dimension(s) it maps to, its values converted by its converter.
 */
public interface IGenericDimension extends ICubeProperty {

	/**
	 * @return the cached dimension this is, or null when it is derived
	 */
	public IDimension getIDimension();

	/**
	 * @return the cached dimension the values of this one are found under
	 */
	public IDimension getMappingDimension();

	/**
	 * @return every cached dimension this one is derived from
	 */
	public Collection<IDimension> getMappingDimensions();

	public boolean isCachedDimension();

	/**
	 * @return the transformer between the values of this dimension and their ids
	 */
	@SuppressWarnings("rawtypes")
	public IDimensionValueTransformer getConverter();

	/**
	 * @return the order in which rows sorted on this dimension come
	 */
	@SuppressWarnings("rawtypes")
	public Comparator getComparator();
}
