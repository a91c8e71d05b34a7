package com.welmerix.rubix.core;

/**
 * Enum which will denote result of HORIZONTAL/VERTICAL merge.
 */
public enum DataMergeType {
	HORIZONTAL, VERTICAL;
}
