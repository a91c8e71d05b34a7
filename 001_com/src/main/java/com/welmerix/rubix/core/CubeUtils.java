/*
 * Builds a fresh Record from a source record by copying across the dimensions listed in
 * outputDimensions, then its sample times, then its measures.
 */
package com.welmerix.rubix.core;

import java.util.Collection;

/**
 * Utility methods for working with {@link Record}s.
 */
public class CubeUtils {

	public static Record copy(Record record, Collection<IDimension> outputDimensions) {
		Record tempRecord = new Record();
		tempRecord.copyDimensions(record, outputDimensions);
		tempRecord.copySampleTimes(record);
		tempRecord.copyMeasures(record);
		return tempRecord;
	}

}
