/*
 * Transfer object for one rule: its id plus its input and output values. Each list is ordered like
 * the matching dimension names in the enclosing Rules, as RulesUtility.convertToRulesVO fills
 * them.
 */
package com.welmerix.rubix.rules;

import java.util.List;

public class Rule {

	private int ruleId;
	private List<? extends Object> inputValues;
	private List<? extends Object> outputValues;
	
	public int getRuleId() {
		return ruleId;
	}
	public void setRuleId(int ruleId) {
		this.ruleId = ruleId;
	}
	public List<? extends Object> getInputValues() {
		return inputValues;
	}
	public void setInputValues(List<? extends Object> inputValues) {
		this.inputValues = inputValues;
	}
	public List<? extends Object> getOutputValues() {
		return outputValues;
	}
	public void setOutputValues(List<? extends Object> outputValues) {
		this.outputValues = outputValues;
	}
	
}
