/*
 * Extends the pass-through entity with a UNIQUE_COUNT measure, which transform fills with 1 for
 * every sample of each record.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.configuration.BinSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

public class UniqueCountEntity extends TrimmerEntity {

	public UniqueCountEntity(LinkedHashSet<IDimension> dimensions, LinkedHashSet<IMeasure> measures, BinSource binSource) {
		this(dimensions, measures, true, binSource);
	}
	
	public UniqueCountEntity(LinkedHashSet<IDimension> dimensions, LinkedHashSet<IMeasure> measures, boolean isAggregate, BinSource binSource) {
		super(dimensions, measures, isAggregate, binSource);
		// Adds to the caller's measure set itself, since the base constructor keeps that set
		// rather than a copy.
		this.measures.add(CoreMeasure.UNIQUE_COUNT);
	}

	@Override
	public Collection<Record> transform(Record record, ITransformationContext tcontext) {
		// A record with 3 samples gets {1, 1, 1}; a record with 0 samples gets an empty array.
		int numberOfSample = record.getNumberOfSamples();
		double[] counts  = new double[numberOfSample];
		for(int i = 0;i < counts.length; i++) {
			counts[i] = 1;
		}
		record.putMeasure(CoreMeasure.UNIQUE_COUNT, counts);
		return Arrays.asList(new Record[] {record});
	}

	@Override
	public boolean requiresTransform() {
		return true;
	}
}
