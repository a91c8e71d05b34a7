package com.welmerix.rubix.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A double measure made at run time from others, such as MAX(bytes) or a measure computed from an
 * expression. A measure built with register set is kept by name in a registry the configuration
 * reads (getNameToMeasureMap). Measures are equal when their names are.
 */
public class DynamicMeasure extends AbstractMeasure {

	private static final long serialVersionUID = 1L;

	private static final Map<String, IMeasure> nameToMeasureMap = new ConcurrentHashMap<String, IMeasure>();

	private final String name;
	private final String externalName;
	private final INumericFunction function;

	public DynamicMeasure(String name) {
		this(name, Function.ADD, false);
	}

	public DynamicMeasure(String name, Function function, boolean register) {
		this(name, name, function, register);
	}

	/** externalName: the name queries ask it by and answers show (the name, unless given). */
	public DynamicMeasure(String name, String externalName, Function function, boolean register) {
		this.name = name;
		this.externalName = externalName;
		this.function = function;
		if (register) {
			nameToMeasureMap.put(name, this);
		}
	}

	/**
	 * @return the registered measures by name (the registry itself)
	 */
	public static Map<String, IMeasure> getNameToMeasureMap() {
		return nameToMeasureMap;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getExternalName() {
		return externalName;
	}

	@Override
	public MeasureType getType() {
		return MeasureType.DERIVED_DYNAMIC;
	}

	@Override
	public INumericFunction getAggregationFunction() {
		return function;
	}

	@Override
	public Class<? extends Object> getDataType() {
		return Double.class;
	}

	@Override
	public MeasureRange getMeasureRange() {
		return MeasureRange.DEFAULT;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DynamicMeasure)) {
			return false;
		}
		return name.equals(((DynamicMeasure) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
