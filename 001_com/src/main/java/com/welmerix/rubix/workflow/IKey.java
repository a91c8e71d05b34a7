/*
 * An interface with one method that returns a String name.
 */
package com.welmerix.rubix.workflow;

public interface IKey {

	public String getName();
	
}
