package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.nameid.IChangeListener;
import com.welmerix.rubix.nameid.IReloadPolicy;
import com.welmerix.rubix.query.IDConvertor;
import com.welmerix.rubix.query.IDimensionValueTransformer;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.StringConvertor;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import netreflex.messages.StringNameType;

/**
 * A dimension of the application as queries name it: either the cached dimension itself, its
 * values the ids the requests filter on, or the names of its StringNameType, not cached, its values
 * the names IDNameBiMap gives the ids of the cached dimension it is mapped onto.
 */
public class RubixGenericDimension implements IGenericDimension {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final IDimension dimension;
	private final IDimension mappingDimension;
	private final StringNameType nameType;
	private final transient IReloadPolicy reloadPolicy;
	private final transient List<IChangeListener> changeListeners;
	@SuppressWarnings("rawtypes")
	private transient IDimensionValueTransformer converter;

	public RubixGenericDimension(IDimension dimension, StringNameType nameType) {
		this(dimension.getName(), dimension, dimension, nameType, null, null);
	}

	/**
	 * The names of the ids of mappingDimension; IDNameBiMap loads them under reloadPolicy and tells
	 * changeListeners of their changes.
	 */
	public RubixGenericDimension(String name, IDimension mappingDimension, StringNameType nameType, IReloadPolicy reloadPolicy,
			List<IChangeListener> changeListeners) {
		this(name, null, mappingDimension, nameType, reloadPolicy, changeListeners);
	}

	private RubixGenericDimension(String name, IDimension dimension, IDimension mappingDimension, StringNameType nameType,
			IReloadPolicy reloadPolicy, List<IChangeListener> changeListeners) {
		this.name = name;
		this.dimension = dimension;
		this.mappingDimension = mappingDimension;
		this.nameType = nameType;
		this.reloadPolicy = reloadPolicy;
		this.changeListeners = changeListeners;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDimension getIDimension() {
		return dimension;
	}

	@Override
	public IDimension getMappingDimension() {
		return mappingDimension;
	}

	@Override
	public Collection<IDimension> getMappingDimensions() {
		return Collections.singletonList(mappingDimension);
	}

	@Override
	public boolean isCachedDimension() {
		return dimension != null;
	}

	/**
	 * Made when first asked for: the names' converter registers its change listeners with
	 * IDNameBiMap, whose maps live in the cluster's replicated cache, so not before the cluster is up.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public synchronized IDimensionValueTransformer getConverter() {
		if (converter == null) {
			converter = dimension != null ? new StringConvertor(nameType) : new IDConvertor(nameType, reloadPolicy, changeListeners);
		}
		return converter;
	}

	/**
	 * A copy, as a query carries it to the cluster's executor, stands for this node's own
	 * configured dimension, whose reload policy, change listeners and converter are not serialized.
	 */
	private Object readResolve() {
		IGenericDimension configured = ConfigFactory.getInstance().getBean(IGenericConfig.class).getGenericDimension(name);
		return configured != null ? configured : this;
	}

	/** Ids and names in their natural order. */
	@SuppressWarnings("rawtypes")
	@Override
	public Comparator getComparator() {
		return Comparator.naturalOrder();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RubixGenericDimension && name.equals(((RubixGenericDimension) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
