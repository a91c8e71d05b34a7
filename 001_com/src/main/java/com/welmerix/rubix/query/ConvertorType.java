package com.welmerix.rubix.query;

/**
 * How a convertor maps values: STATIC convertors map each value the same way whatever the request.
 */
public enum ConvertorType {
	STATIC;
}
