/*
 * Carries a time-series query result: the response dimensions and measures, the timestamps and the
 * result rows. toString caps timestamps and results at RubixProperties.MaxLength entries each. It
 * prints results through getEncryptedResults, which replaces the values of configured dimensions
 * and measures with the text "Encrypted".
 */
package com.welmerix.rubix.query;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.IMeasure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class TimeseriesResponse implements ITimeseriesResponse{

	private List<IGenericDimension> responseDimensions;
	private List<IMeasure> responseMeasures;
	private List<TimeseriesResultSet> results;
	private List<Long> timestamps;

	public TimeseriesResponse(List<IGenericDimension> responseDimensions,
			List<IMeasure> responseMeasures, List<Long> timestamps) {
		super();
		this.responseDimensions = responseDimensions;
		this.responseMeasures = responseMeasures;
		this.timestamps = timestamps;
		// Results start as an empty list that callers can fill through getResults(); setResults
		// replaces it.
		this.results = new ArrayList<TimeseriesResultSet>();
	}

	public void setResponseDimensions(List<IGenericDimension> responseDimensions) {
		this.responseDimensions = responseDimensions;
	}

	public void setResponseMeasures(List<IMeasure> responseMeasures) {
		this.responseMeasures = responseMeasures;
	}

	public void setResults(List<TimeseriesResultSet> results) {
		this.results = results;
	}

	@Override
	public List<Long> getTimestamps() {
		return timestamps;
	}

	public void setTimestamps(List<Long> timestamps) {
		this.timestamps = timestamps;
	}

	@Override
	public List<IGenericDimension> getResponseDimensions() {
		return responseDimensions;
	}

	@Override
	public List<IMeasure> getResponseMeasures() {
		return responseMeasures;
	}

	@Override
	public List<TimeseriesResultSet> getResults() {
		return results;
	}

	@Override
	public String toString() {
		int maxLen = RubixProperties.MaxLength.getIntValue();
		StringBuilder builder = new StringBuilder();
		builder.append("TimeseriesResponse [responseDimensions=");
		builder.append(responseDimensions);
		builder.append(", responseMeasures=");
		builder.append(responseMeasures);
		builder.append(", timestamps=");
		// subList(0, min(size, maxLen)): with 500 timestamps and maxLen 100, only the first 100
		// are printed.
		builder.append(timestamps != null ? timestamps.subList(0,
				Math.min(timestamps.size(), maxLen)) : null);
		builder.append(", results=");
		List<TimeseriesResultSet> encryptedResults = getEncryptedResults();
		builder.append(encryptedResults != null ? encryptedResults.subList(0,
				Math.min(encryptedResults.size(), maxLen)) : null);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Names come from the semicolon-separated EncryptedDimensions and EncryptedMeasures
	 * properties. This assumes record position i matches responseDimensions position i, and
	 * genericMeasures position j matches responseMeasures position j.
	 */
	private List<TimeseriesResultSet> getEncryptedResults() {
		HashSet<String> encryptedDimensions = new HashSet<String>(
				Arrays.asList(RubixProperties.EncryptedDimensions
						.getStringArray(";")));
		HashSet<String> encryptedMeasures = new HashSet<String>(
				Arrays.asList(RubixProperties.EncryptedMeasures
						.getStringArray(";")));

		List<Integer> encryptedDimensionIndexes = new ArrayList<Integer>();
		List<Integer> encryptedMeasureIndexes = new ArrayList<Integer>();

		for (Integer i = 0; i < responseDimensions.size(); i++) {
			String responseDimension = responseDimensions.get(i).getName();
			if (encryptedDimensions.contains(responseDimension))
				encryptedDimensionIndexes.add(i);
		}

		for (Integer i = 0; i < responseMeasures.size(); i++) {
			String responseMeasure = responseMeasures.get(i).getName();
			if (encryptedMeasures.contains(responseMeasure))
				encryptedMeasureIndexes.add(i);
		}

		List<TimeseriesResultSet> encryptedResults = new ArrayList<TimeseriesResultSet>();

		for (TimeseriesResultSet resultSet : results) {
			List<Object> records = resultSet.getRecord();
			// Masks a copy of the record so the stored result rows keep their real values.
			List<Object> encryptedRecords = new ArrayList<Object>(records);
			for (Integer encryptedDimensionIndex : encryptedDimensionIndexes) {
				encryptedRecords.set(encryptedDimensionIndex, "Encrypted");
			}
			List<List<Object>> genericMeasures = resultSet.getGenericMeasures();
			List<List<Object>> encryptedGenericMeasures = Lists
					.newArrayList(genericMeasures);
			for (Integer encryptedMeasureIndex : encryptedMeasureIndexes) {
				// A masked measure becomes a list of the same length holding only "Encrypted", so
				// its shape is kept in the output.
				List<Object> genericMeasure = genericMeasures
						.get(encryptedMeasureIndex);
				List<Object> encryptedGenericMeasure = Lists.newArrayList();
				for (int i = 0; i < genericMeasure.size(); i++) {
					encryptedGenericMeasure.add("Encrypted");
				}
				encryptedGenericMeasures.set(encryptedMeasureIndex,
						encryptedGenericMeasure);
			}
			encryptedResults.add(new TimeseriesResultSet(encryptedRecords,
					encryptedGenericMeasures));
		}
		return encryptedResults;
	}
}
