package com.welmerix.rubix.core;

import com.welmerix.rubix.rules.IRule;

import java.util.Collection;
import java.util.Set;

/**
 * Any class which will provide output dimensions/measures from the input dimensions/measures
 * can implement this class.
 * After applying this annotator, input dimension/measures node will have the 
 * dimension/measure as in output set of the IAnnotator
 * 
 * 
 */
public interface IAnnotator {

	/**
	 * Takes one record plus the transformation context and returns the record carrying this
	 * annotator's output dimensions and measures.
	 */
	public Record annotate(Record record, ITransformationContext ctx);
	
	public Set<IDimension> getInputDimensions();
	
	public Set<IDimension> getOutputDimensions();
	
	public Set<IMeasure> getInputMeasures();
	
	public Set<IMeasure> getOutputMeasures();
	
	public Collection<Class<? extends IRule>> getRuleServices();
}
