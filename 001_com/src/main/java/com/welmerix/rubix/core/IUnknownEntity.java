/*
 * Pairs a name with an int id for an unknown entity.
 */
package com.welmerix.rubix.core;

public interface IUnknownEntity {

	public String getName();

	public int getId();
}
