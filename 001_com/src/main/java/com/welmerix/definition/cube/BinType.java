package com.welmerix.definition.cube;

/**
 * The kind of bin a cube definition describes: SE bins and DME trend bins.
 */
public enum BinType {
	SE, DME
}
