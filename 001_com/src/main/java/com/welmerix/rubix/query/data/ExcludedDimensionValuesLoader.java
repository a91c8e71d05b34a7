/*
 * Loads a classpath file once, at construction; each line names a generic dimension and the
 * comma-separated values to ignore for it. The loader then answers whether dimensions or table
 * rows hit those values. Names are resolved to dimensions through the generic config, and the
 * values are held in a multimap from dimension to strings. A missing file only logs a warning and
 * leaves nothing ignored. Callers first narrow a table's columns with getIgnoredDimensionSet, then
 * pass that set to hasIgnoredDimension for each row.
 */
package com.welmerix.rubix.query.data;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.query.IGenericDimension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcludedDimensionValuesLoader implements IExcludedDimensionValuesLoader {

	private static Logger logger = LoggerFactory.getLogger(ExcludedDimensionValuesLoader.class);
	
	/**
	 * Duplicate values for a dimension collapse, since a hash multimap keeps one copy of each
	 * dimension-value pair.
	 */
	private Multimap<IGenericDimension, String> dimensionToIgnoredValueMap;
	
	private Set<IGenericDimension> ignoredDimensions;
	
	private IGenericConfig genericConfig;
	
	public ExcludedDimensionValuesLoader(IGenericConfig genericConfig) {
		this.dimensionToIgnoredValueMap = HashMultimap.create();
		this.genericConfig = genericConfig;
		try {
			loadIgnoredDimensions();
		} catch (IOException ioException) {
			logger.warn(ioException.getMessage());
		}
		// The key set is a view of the multimap, taken after loading, so it covers every dimension
		// that has at least one value.
		ignoredDimensions = dimensionToIgnoredValueMap.keySet();
	}
	
	private void loadIgnoredDimensions() throws IOException {
		InputStream inputStream = this.getClass().getResourceAsStream(RubixProperties.IgnoredDimensionListFile.getValue());
		if (inputStream == null) {
			throw new IOException(String.format("Could not read file %s", RubixProperties.IgnoredDimensionListFile.getValue()));
		} 
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		try {
	        String line;
	        while ((line = br.readLine()) != null) {
	            // Each line must read name=v1,v2; a line without '=' makes keyVal[1] throw, and
	            // only the values are trimmed, not the name.
	            String[] keyVal = line.split("=");
	            String[] values = keyVal[1].split(",");
	            IGenericDimension cubeProperty = genericConfig.getGenericDimension(keyVal[0]);
	            // This exception is not an IOException, so an unknown name escapes the constructor
	            // instead of being logged.
	            if (cubeProperty == null) throw new IllegalStateException(String.format("GenericDimension not found for for the string %s", keyVal[0]));
	            for (String value: values) {
	            	dimensionToIgnoredValueMap.put(cubeProperty, value.trim());
	            }
	        }
		} finally {
			br.close();
		}
	}

	@Override
	public Set<IGenericDimension> getIgnoredDimensionSet(Table<Integer, ICubeProperty, Object> table) {
		Set<IGenericDimension> tableIgnoredDimensions = new HashSet<IGenericDimension>();
		for (ICubeProperty cubeProperty: table.columnKeySet()) {
			if (ignoredDimensions.contains(cubeProperty)) {
				tableIgnoredDimensions.add((IGenericDimension) cubeProperty);
			}
		}
		return tableIgnoredDimensions;
	}

	@Override
	public boolean hasIgnoredDimension(Table<Integer, ICubeProperty, Object> table, Integer row, Set<IGenericDimension> tableIgnoredDimensions) {
		for (IGenericDimension cubeProperty: tableIgnoredDimensions) {
			// The ignored values are strings, so a cell matches only when it is a String equal to
			// one of them.
			if (dimensionToIgnoredValueMap.get(cubeProperty).contains(table.get(row, cubeProperty))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<IGenericDimension> getIgnoredDimensionSet(Set<IGenericDimension> genericDimensions) {
		Set<IGenericDimension> result = new HashSet<IGenericDimension>();
		for (IGenericDimension genericDimension: genericDimensions) {
			if (ignoredDimensions.contains(genericDimension)) {
				result.add(genericDimension);
			}
		}
		return result;
	}

	@Override
	public boolean isIgnoredDimension(IGenericDimension genericDimension) {
		return ignoredDimensions.contains(genericDimension);
	}

}
