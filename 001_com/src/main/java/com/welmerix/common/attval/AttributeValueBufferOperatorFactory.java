package com.welmerix.common.attval;

/**
 * Hands out the attribute-value buffer operator. The operator keeps no state, so one instance
 * serves every caller.
 */
public class AttributeValueBufferOperatorFactory {

	private static final IAttributeValueBufferOperator OPERATOR = new AttributeValueBuffer();

	private AttributeValueBufferOperatorFactory() {
	}

	public static IAttributeValueBufferOperator create() {
		return OPERATOR;
	}
}
