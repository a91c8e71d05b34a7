/*
 * Filters an ordering guide down to a given collection of dimensions and returns them in the
 * guide's order.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.IDimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class DimensionUtils {

	public static List<IDimension> getOrderedDimNames(
			Collection<IDimension> originalDIms,
			LinkedHashSet<IDimension> dimSortGuide) {

		// Dimensions missing from the guide are dropped. For example, guide [a, b, c] with dims
		// {c, a, x} yields [a, c].
		List<IDimension> orderedDimNames = new ArrayList<IDimension>(originalDIms.size());
		for(IDimension dim : dimSortGuide){
			if(originalDIms.contains(dim)){
				orderedDimNames.add(dim);
			}
		}
		return orderedDimNames;
	}
}
