package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.IDimension;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A named filter of a bin's matrices: the dimension values its data was persisted under. NONE, named
 * "None", has no dimension values. Equality and hashCode use the name and the values.
 */
public class Filter {

	public static final Filter NONE = new Filter("None", Collections.<IDimension, Integer> emptyMap());

	private static Map<String, Filter> name2filter = new HashMap<String, Filter>();

	static {
		add(NONE);
	}

	private String name;

	private Map<IDimension, Integer> filterMap;

	public Filter(String name, Map<IDimension, Integer> filterMap) {
		this.name = name;
		this.filterMap = filterMap;
	}

	public static Filter getInstance(String name) {
		return name2filter.get(name);
	}

	public static Collection<Filter> getAll() {
		return name2filter.values();
	}

	/**
	 * A later filter with the same name replaces the lookup by name.
	 */
	public static void add(Filter filter) {
		name2filter.put(filter.getName(), filter);
	}

	public String getName() {
		return name;
	}

	public Map<IDimension, Integer> getFilterMap() {
		return filterMap;
	}

	@Override
	public String toString() {
		return "Filter [name=" + name + ", filterMap=" + filterMap + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((filterMap == null) ? 0 : filterMap.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Filter))
			return false;
		Filter other = (Filter) obj;
		if (name == null ? other.name != null : !name.equals(other.name))
			return false;
		return filterMap == null ? other.filterMap == null : filterMap.equals(other.filterMap);
	}
}
