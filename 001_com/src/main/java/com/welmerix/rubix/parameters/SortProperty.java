/*
 * Marker interface with no methods and no behaviour of its own.
 */
package com.welmerix.rubix.parameters;

public interface SortProperty {

}
