package com.welmerix.rubix.core;

import java.util.List;

/**
 * As a cube property, a dimension's name must be unique among the cube's properties.
 */
public interface IDimension  extends ICubeProperty{
	
	/***
	 * @return the annotator associated with this dimension, null if not
	 *         associated
	 */
	public IAnnotator getAnnotator();

	/***
	 * @return the IRelationalDimension associated with this dimension, null if not
	 *         associated
	 */
	public IRelationalDimension getRelationalDimension();

	public List<IBloomFilter> getBloomFilters();
}
