/*
 * Serializable holder for one aggregation step, carrying the tuple's dimension values, the generic
 * dimensions they belong to and the merge type. The first constructor translates each IDimension
 * through a static map taken from configuration. The second constructor accepts generic dimensions
 * that are already resolved. Both store the collections they are given by reference.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.query.IGenericDimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class AggregationContext implements Serializable {

	private static final long serialVersionUID = 6681432645183213928L;

	/**
	 * Fetched from the configuration bean once, when the class is initialised; being static, it is
	 * not part of any serialized instance.
	 */
	private static Map<IDimension, IGenericDimension> dimensionToGenericDimensionMap = ConfigFactory.getInstance().getBean(
			IGenericConfig.class).getDimensionToGenericDimensionMap();
	private Collection<Object> dimensionValuesInTuple;
	private Collection<IGenericDimension> genericDimensions;
	private DataMergeType dataMergeType;
	
	public AggregationContext(Collection<?> dimensionValuesInTuple, Collection<IDimension> dimensions, DataMergeType dataMergeType) {
		// An unchecked cast only, so the caller's collection is stored as is and later changes to
		// it show through here.
		this.dimensionValuesInTuple = (Collection<Object>) dimensionValuesInTuple;
		Collection<IGenericDimension> genericDimensions = new ArrayList<IGenericDimension>();
		for(IDimension dimension : dimensions) {
			// Keeps the input order; a dimension missing from the map contributes whatever get
			// returns, which for the standard map implementations is null.
			genericDimensions.add(dimensionToGenericDimensionMap.get(dimension));
		}
		this.genericDimensions = genericDimensions;
		setDataMergeType(dataMergeType);
	}

	// the unused boolean keeps this constructor distinct from the one above after erasure
	public AggregationContext(Collection<?> dimensionValuesInTuple,
			Collection<IGenericDimension> genericDimensions,
			DataMergeType dataMergeType, boolean dummy) {
		this.dimensionValuesInTuple = (Collection<Object>) dimensionValuesInTuple;
		// Stored without copying, so the caller and this context share one collection.
		this.genericDimensions = genericDimensions;
		setDataMergeType(dataMergeType);
	}

	public Collection<Object> getDimensionValuesInTuple() {
		return dimensionValuesInTuple;
	}

	public void setDimensionValuesInTuple(Collection<Object> dimensionValuesInTuple) {
		this.dimensionValuesInTuple = dimensionValuesInTuple;
	}

	public Collection<IGenericDimension> getGenericDimensions() {
		return genericDimensions;
	}

	public void setGenericDimensions(Collection<IGenericDimension> genericDimensions) {
		this.genericDimensions = genericDimensions;
	}

	public DataMergeType getDataMergeType() {
		return dataMergeType;
	}

	public void setDataMergeType(DataMergeType dataMergeType) {
		this.dataMergeType = dataMergeType;
	}

}
