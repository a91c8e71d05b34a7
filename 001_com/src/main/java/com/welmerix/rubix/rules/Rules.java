/*
 * Transfer object for a group of rules that share one layout. The input and output dimension names
 * give the column order, and each Rule's value lists follow it.
 */
package com.welmerix.rubix.rules;

import java.util.List;

public class Rules {

	private List<Rule> rules;
	/**
	 * These two fields are package-private, unlike rules, so code in this package can reach them
	 * without the setters.
	 */
	List<String> inputDimensions;
	List<String> outputDimensions;

	public List<Rule> getRules() {
		return rules;
	}

	public void setRules(List<Rule> rules) {
		this.rules = rules;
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
	
}
