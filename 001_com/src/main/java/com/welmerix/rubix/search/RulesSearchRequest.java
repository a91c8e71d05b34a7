/*
 * Serializable holder of search criteria together with input and output dimension name lists,
 * compared by value.
 */
package com.welmerix.rubix.search;

import java.io.Serializable;
import java.util.List;

public class RulesSearchRequest implements Serializable {

	private SearchCriteria searchCriteria;
	private List<String> inputDimensions;
	private List<String> outputDimensions;

	/**
	 * Leaves all three fields null until the setters fill them.
	 */
	public RulesSearchRequest() {

	}

	public RulesSearchRequest(SearchCriteria searchCriteria,
			List<String> inputDimensions, List<String> outputDimensions) {
		this.searchCriteria = searchCriteria;
		this.inputDimensions = inputDimensions;
		this.outputDimensions = outputDimensions;
	}

	public SearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	
	public List<String> getInputDimensions() {
		return inputDimensions;
	}

	public void setInputDimensions(List<String> inputDimensions) {
		this.inputDimensions = inputDimensions;
	}

	public List<String> getOutputDimensions() {
		return outputDimensions;
	}

	public void setOutputDimensions(List<String> outputDimensions) {
		this.outputDimensions = outputDimensions;
	}

	public void setSearchCriteria(SearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}
	
	/**
	 * Nested values print through their own toString, and null fields print as "null".
	 */
	public String toString(){
		
		return new StringBuilder("RuleSearchRequest [searchCriteria=").append(searchCriteria).append(", inputDimensions=").append(inputDimensions).append(", outputDimensions=").append (outputDimensions).append("]").toString();
	}
	/**
	 * Combines the three fields with the 31-multiplier scheme, treating null as 0, so that equal
	 * requests hash alike. With all fields null the result is 31*(31*(31*1+0)+0)+0 = 29791.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((inputDimensions == null) ? 0 : inputDimensions.hashCode());
		result = prime * result + ((outputDimensions == null) ? 0 : outputDimensions.hashCode());
		result = prime * result + ((searchCriteria == null) ? 0 : searchCriteria.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RulesSearchRequest other = (RulesSearchRequest) obj;
		if (inputDimensions == null) {
			if (other.inputDimensions != null)
				return false;
		} else if (!inputDimensions.equals(other.inputDimensions))
			return false;
		if (outputDimensions == null) {
			if (other.outputDimensions != null)
				return false;
		} else if (!outputDimensions.equals(other.outputDimensions))
			return false;
		if (searchCriteria == null) {
			if (other.searchCriteria != null)
				return false;
		} else if (!searchCriteria.equals(other.searchCriteria))
			return false;
		return true;
	}

	

}
