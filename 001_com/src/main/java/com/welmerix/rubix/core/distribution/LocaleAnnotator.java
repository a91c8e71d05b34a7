/*
 * Annotates records with the distribution segment their key falls in. The values of the input
 * dimensions, in set order, form a key that RubixDistribution maps to a segment id, and that id is
 * written into the output dimension. The static helpers expose the same key-to-segment step, plus
 * a check against the local node's primary segments.
 */
package com.welmerix.rubix.core.distribution;

import com.welmerix.rubix.core.IAnnotator;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.ITransformationContext;
import com.welmerix.rubix.core.Record;
import com.welmerix.rubix.rules.IRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class LocaleAnnotator implements IAnnotator {

	private LinkedHashSet<IDimension> inputDims;
	private IDimension outputDim;
	/**
	 * Input dimensions that have their own annotator are replaced by that annotator's inputs, so
	 * this set lists the raw dimensions a record needs before annotation.
	 */
	private LinkedHashSet<IDimension> basicInputDims = new LinkedHashSet<IDimension>();
	
	public LocaleAnnotator(LinkedHashSet<IDimension> inputDims, IDimension outputDim) {
		this.inputDims = inputDims;
		this.outputDim = outputDim;
		for(IDimension inputDim : inputDims) {
			if(inputDim.getAnnotator() == null)
				basicInputDims.add(inputDim);
			else
				basicInputDims.addAll(inputDim.getAnnotator().getInputDimensions());
		}
	}
	
	@Override
	public Record annotate(Record record, ITransformationContext tContext) {
		record.putDimension(outputDim, getSegmentId(record, inputDims));
		return record;
	}
	/**
	 * The key list follows the LinkedHashSet's iteration order, so the same dimensions given in
	 * another order build a different key.
	 */
	public static int getSegmentId(Record record, LinkedHashSet<IDimension> dimensions) {
		ArrayList<Integer> key = new ArrayList<Integer>();
		for( IDimension dim : dimensions){
			Integer dimensionValue = record.getDimensionValue(dim);
			if(dimensionValue == null) {
				// A missing value fails at once with its dimension named, rather than producing a
				// partial key.
				throw new NullPointerException(dim + " is null for record " + record);
			}
			key.add(dimensionValue);
		}
		return RubixDistribution.getInstance().getSegmentIdForKey(key);
	}
	public static boolean isKeyLocal(Record record, LinkedHashSet<IDimension> dimensions) {
		int segId = getSegmentId(record, dimensions);
		if (RubixDistribution.getInstance().getLocalPrimarySegments().contains(segId)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	@Override
	public Set<IDimension> getInputDimensions() {
		return basicInputDims;
	}
	@Override
	public Set<IMeasure> getInputMeasures() {
		return Collections.emptySet();
	}
	@Override
	public Set<IDimension> getOutputDimensions() {
		return Collections.singleton(outputDim);
	}
	@Override
	public Set<IMeasure> getOutputMeasures() {
		return Collections.emptySet();
	}
	
	@Override
	public Collection<Class<? extends IRule>> getRuleServices() {
		return null;
	}
}
