/*
 * Wraps another cube generator and, when the ForceRunInSingleMode property is true, rebuilds each
 * of its cubes with an empty set of distribution keys; otherwise the wrapped cubes are returned
 * unchanged. The property is read again on every getCube call.
 */
package com.welmerix.rubix.workflow;

import com.google.common.collect.Sets;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.BasicCube;
import com.welmerix.rubix.core.ICube;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SingleNodeConfigurableCubeGenerator implements ICubeGenerator {

	ICubeGenerator cubeGenerator;
	
	public SingleNodeConfigurableCubeGenerator(ICubeGenerator cubeGenerator) {
		this.cubeGenerator = cubeGenerator;
	}
	
	@Override
	public Collection<ICube> getCube() {
		
		if(RubixProperties.ForceRunInSingleMode.getBooleanValue()) {
			return getSingleModeCubes(cubeGenerator.getCube());
		}
		
		return cubeGenerator.getCube();
	}
	
	public static Collection<ICube> getSingleModeCubes(Collection<ICube> originalCubes) {
		
		List<ICube> singleModeCubes = new ArrayList<ICube>();
		
		for(ICube originalCube : originalCubes) {
			// Each cube must be a BasicCube, or the cast throws ClassCastException; the empty
			// LinkedHashSet replaces the cube's distribution keys.
			BasicCube singleModeCube = (BasicCube)originalCube;
			singleModeCubes.add(singleModeCube.distributionKeys(Sets.newLinkedHashSet()));
		}
		
		return singleModeCubes;
	}

}
