/*
 * An interface that looks up a list of IMeasureProcessor objects for a given ICubeProperty.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.ICubeProperty;

import java.util.List;

public interface ICubePropertyToMultiProcessorMap {

	List<IMeasureProcessor> getProcessor(ICubeProperty cubseProperty);
	
}
