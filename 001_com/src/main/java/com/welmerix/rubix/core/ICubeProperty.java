package com.welmerix.rubix.core;

import java.io.Serializable;

/**
 * Properties are Serializable, so every field of an implementation must be serializable or
 * transient.
 */
public interface ICubeProperty extends Serializable {

	/***
	 * Note: property names should be unique amongst properties of a cube
	 * @return unique name of the property
	 */
	public String getName();
	
	/***
	 * Default hascode implementation. Should not be overriden by implementing classes. 
	 */
	int hashCode();
	
	/***
	 * Default equals implementation. Should not be overriden by implementing classes.
	 */
	boolean equals(Object obj);

}
