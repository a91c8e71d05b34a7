/*
 * An interface whose single method returns a list of IMeasure objects.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.IMeasure;

import java.util.List;

public interface IDependentMeasuresContainer {

	List<IMeasure> getAllDependentMeasures();
	
}
