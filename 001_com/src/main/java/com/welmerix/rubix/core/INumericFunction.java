package com.welmerix.rubix.core;

/**
 * Folds double values into one aggregate, starting from init(). The parameters are primitive
 * doubles, so the null cases in the docs below cannot occur through these signatures. A caller
 * that wants "no contribution" from a row must pass currentAggrValue back unchanged. Example: a
 * sum starts at init() = 0, folds in 5 to get 5, then folds in 3 to get 8. The context overload is
 * the one to use; the two-argument form is deprecated.
 */
public interface INumericFunction {

	/***
	 * @return the default value for aggregation function(Used for initialization
	 *         to eliminate the need for null checks described below)
	 * 
	 */
	public double init();

	/***
	 * @param currentAggrValue
	 *            the current aggregate value
	 * @param newValue
	 *            the newValue to be added
	 * @return the new aggregate value(if both currentAggrValue and newValue are
	 *         null, return value could be any default value like 0, null or
	 *         similar eg in case of vertical aggregation) If currentAggrValue
	 *         is null and newValue is not null, return what will be the initial
	 *         value for aggregation, Eg if you are aggregating maximum of all
	 *         values in a list, the initial value could be minimum possible
	 *         value, if only sum is required it could be 0(Can return
	 *         currentAggrValue or newValue in some cases provided it respects
	 *         the description) If currentAggrValue is not null and newValue is
	 *         null, return the currentAggrValue itself (or an equivalent) eg in
	 *         case of derived aggregation values, newValue=null indicates that
	 *         excludeExpression returned true, hence no contribution from that
	 *         row and instead current value needs to be returned
	 */
	@Deprecated
	public double compute(double currentAggrValue, double newValue);

	/***
	 * @param currentAggrValue
	 *            the current aggregate value
	 * @param newValue
	 *            the newValue to be added
	 * @return the new aggregate value(if both currentAggrValue and newValue are
	 *         null, return value could be any default value like 0, null or
	 *         similar eg in case of vertical aggregation) If currentAggrValue
	 *         is null and newValue is not null, return what will be the initial
	 *         value for aggregation, Eg if you are aggregating maximum of all
	 *         values in a list, the initial value could be minimum possible
	 *         value, if only sum is required it could be 0(Can return
	 *         currentAggrValue or newValue in some cases provided it respects
	 *         the description) If currentAggrValue is not null and newValue is
	 *         null, return the currentAggrValue itself (or an equivalent) eg in
	 *         case of derived aggregation values, newValue=null indicates that
	 *         excludeExpression returned true, hence no contribution from that
	 *         row and instead current value needs to be returned
	 */
	public double compute(double currentAggrValue, double newValue,
			AggregationContext context);

}
