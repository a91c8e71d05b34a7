/*
 * Declares a configuration contract made only of getters for generic dimensions, measures, keys
 * and generic measure convertors, each offered both as a set and as lookup maps keyed by name,
 * dimension or measure. Because it extends Spring's InitializingBean, a Spring container calls
 * afterPropertiesSet on an implementation once its properties have been injected.
 */
package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.query.IFilterPostProcessor;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.IGenericMeasure;
import com.welmerix.rubix.query.IGenericMeasureConvertor;
import com.welmerix.rubix.workflow.IKey;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;

public interface IGenericConfig extends InitializingBean {
	
	public Set<IGenericDimension> getGenericDimensions();
	
	public IGenericDimension getGenericDimension(String dimensionName);

	/**
	 * Resolves several dimension names in one call into a set of generic dimensions.
	 */
	public Set<IGenericDimension> getGenericDimensionSet(Set<String> dimensionNames);

	public Set<IMeasure> getMeasures();
	
	public Set<IKey> getKeys();
	
	/**
	 * Overload of the name lookup that takes the dimension object itself instead of its name.
	 */
	public IGenericDimension getGenericDimension(IDimension dimension);
	
	public IGenericDimension getLocalGenericDimension();
	
	public Set<IGenericMeasure> getGenericMeasures();
	
	public Set<IGenericMeasureConvertor> getGenericMeasureConvertor();
	
	
	public Map<IMeasure,IGenericMeasure> getMeasureToGenericMeasureMap();
	
	public Map<IMeasure,IGenericMeasureConvertor> getMeasureToGenericMeasureConvertorMap();
	
	public Map<IDimension,IGenericDimension> getDimensionToGenericDimensionMap();
	
	public Map<String,IGenericDimension> getNameToGenericDimensionMap();
	
	public Map<String,IMeasure> getNameToMeasureMap();
	
	public Map<String,IKey> getNameToKeyMap();

	public IFilterPostProcessor getFilterProcessor(String generic_dimension_name);

}
