package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.query.IDimensionValueTransformer;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.StringConvertor;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import netreflex.messages.StringNameType;

/**
 * A dimension of the application as queries name it: the cached dimension itself, its values the
 * ids the requests filter on, turned to the names of its StringNameType by its converter.
 */
public class RubixGenericDimension implements IGenericDimension {

	private static final long serialVersionUID = 1L;

	private final IDimension dimension;
	private final transient StringConvertor converter;

	public RubixGenericDimension(IDimension dimension, StringNameType nameType) {
		this.dimension = dimension;
		this.converter = new StringConvertor(nameType);
	}

	@Override
	public String getName() {
		return dimension.getName();
	}

	@Override
	public IDimension getIDimension() {
		return dimension;
	}

	@Override
	public IDimension getMappingDimension() {
		return dimension;
	}

	@Override
	public Collection<IDimension> getMappingDimensions() {
		return Collections.singletonList(dimension);
	}

	@Override
	public boolean isCachedDimension() {
		return true;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public IDimensionValueTransformer getConverter() {
		return converter;
	}

	/** Ids in their natural order. */
	@SuppressWarnings("rawtypes")
	@Override
	public Comparator getComparator() {
		return Comparator.naturalOrder();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RubixGenericDimension && dimension.equals(((RubixGenericDimension) obj).dimension);
	}

	@Override
	public int hashCode() {
		return dimension.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
