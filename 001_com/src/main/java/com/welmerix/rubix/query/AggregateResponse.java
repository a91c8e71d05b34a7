/*
 * Holds the result of an aggregate query: the response dimensions and measures, one
 * AggregateResultSet per row, and a total record count. The count is filled only by its setter, so
 * it stays 0 until set. The string form is meant for logs: values of the dimensions and measures
 * named in configuration are replaced by a fixed label, and no more rows are printed than a
 * configured limit allows.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.IMeasure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class AggregateResponse implements IAggregateResponse {

    private List<IGenericDimension> responseDimensions;

    private List<IMeasure> responseMeasures;

    private List<AggregateResultSet> results;

    private int totalRecords;

    public AggregateResponse(List<IGenericDimension> responseDimensions,
            List<IMeasure> responseMeasures, List<AggregateResultSet> results) {
        super();
        this.responseDimensions = responseDimensions;
        this.responseMeasures = responseMeasures;
        this.results = results;
    }

    @Override
    public List<IGenericDimension> getResponseDimensions() {
        return responseDimensions;
    }

    public void setResponseDimensions(List<IGenericDimension> responseDimensions) {
        this.responseDimensions = responseDimensions;
    }

    @Override
    public List<IMeasure> getResponseMeasures() {
        return responseMeasures;
    }

    public void setResponseMeasures(List<IMeasure> responseMeasures) {
        this.responseMeasures = responseMeasures;
    }

    @Override
    public List<AggregateResultSet> getResults() {
        return results;
    }

    public void setResults(List<AggregateResultSet> results) {
        this.results = results;
    }

    @Override
    public int getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(int totalRecords) {
        this.totalRecords = totalRecords;
    }

    @Override
	public String toString() {
		// This is the row limit for the printed results. Masking runs over all rows before the
		// list is cut to this length.
		int maxLen = RubixProperties.MaxLength.getIntValue();
		StringBuilder builder = new StringBuilder();
		builder.append("AggregateResponse [responseDimensions=");
		builder.append(responseDimensions);
		builder.append(", responseMeasures=");
		builder.append(responseMeasures);
		builder.append(", results=");
		List<AggregateResultSet> encryptedResults = getEncryptedResults();
		// subList(0, min(size, maxLen)) keeps the first maxLen rows, or all of them when there are
		// fewer.
		builder.append(encryptedResults != null ? encryptedResults.subList(0,
				Math.min(encryptedResults.size(), maxLen)) : null);
		builder.append(", totalRecords=");
		builder.append(totalRecords);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Builds a masked copy of every row and leaves the stored rows untouched. The names come from
	 * semicolon-separated configuration, and their positions are found by matching each
	 * dimension's and measure's name. A row's record and measure lists are assumed to follow those
	 * same positions. For example, dimensions [a, b] with b configured give index 1, so record [x,
	 * y] prints as [x, Encrypted].
	 */
	private List<AggregateResultSet> getEncryptedResults() {
		
		HashSet<String> encryptedDimensions = new HashSet<String>(Arrays.asList(RubixProperties.EncryptedDimensions.getStringArray(";")));
		HashSet<String> encryptedMeasures = new HashSet<String>(Arrays.asList(RubixProperties.EncryptedMeasures.getStringArray(";")));

		List<Integer> encryptedDimensionIndexes = new ArrayList<Integer>();
		List<Integer> encryptedMeasureIndexes = new ArrayList<Integer>();
		
		Integer i = 0;
		while(i < responseDimensions.size()) {
			String responseDimension = responseDimensions.get(i).getName();
			if (encryptedDimensions.contains(responseDimension)) {
				encryptedDimensionIndexes.add(i);
			}
			i++;
		}
		
		i = 0;
		while(i< responseMeasures.size()) {
			String responseMeasure = responseMeasures.get(i).getName();
			if (encryptedMeasures.contains(responseMeasure)) {
				encryptedMeasureIndexes.add(i);
			}
			i++;
		}
		List<AggregateResultSet> encryptedResults = new ArrayList<AggregateResultSet>();
		for(AggregateResultSet resultSet : results) {
			List<Object> records = resultSet.getRecord();
			// The record is copied before setting, so the stored record list is never changed.
			List<Object> encryptedRecords = new ArrayList<Object>(records);
			for(Integer encryptedDimensionIndex : encryptedDimensionIndexes) {
				encryptedRecords.set(encryptedDimensionIndex, "Encrypted");
			}
			List<Object> measures = resultSet.getGenericMeasures();
			List<Object> encryptedGenericMeasures = new ArrayList<Object>(measures);
			for(Integer encryptedMeasureIndex : encryptedMeasureIndexes) {
				encryptedGenericMeasures.set(encryptedMeasureIndex, "Encrypted");
			}
			// Each masked row is a new AggregateResultSet, so its own toString prints at most ten
			// values from each list.
			encryptedResults.add(new AggregateResultSet(encryptedRecords, encryptedGenericMeasures));
		}
		return encryptedResults;
	}
}
