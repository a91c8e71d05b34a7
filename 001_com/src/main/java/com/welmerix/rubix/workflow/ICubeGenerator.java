package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.ICube;

import java.util.Collection;

/*
 * Interface to get Cube.
 */
public interface ICubeGenerator {

	/**
	 * Returns every cube this generator produces.
	 */
	public Collection<ICube> getCube();
	
}
