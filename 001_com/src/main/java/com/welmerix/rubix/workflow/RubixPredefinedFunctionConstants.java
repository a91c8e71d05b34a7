/*
 * Names of predefined functions as string constants, shared through this interface.
 */
package com.welmerix.rubix.workflow;

public interface RubixPredefinedFunctionConstants {

	public final static String MAX = "MAX";

	public final static String GROWTH = "GROWTH";

	public final static String HBD = "HBD";

	public final static String MIN = "MIN";
	
	public final static String PERCENT = "PERCENT";

	public final static String AGG = "AGG";
}
