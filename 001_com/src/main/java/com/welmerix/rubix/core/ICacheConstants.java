/*
 * Contract for cache constants, which only have to expose a name through getName.
 */
package com.welmerix.rubix.core;

public interface ICacheConstants {

	public String getName();

}
