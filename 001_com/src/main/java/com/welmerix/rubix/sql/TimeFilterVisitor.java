/*
 * Reads the time range from a parenthesized WHERE fragment and sets it on the request in epoch
 * seconds. A >= comparison sets the start time and a <= comparison sets the end time. Each right
 * side must be a timestamp literal, which is shifted by the configured zone's offset before the
 * milliseconds are divided down to seconds.
 */
package com.welmerix.rubix.sql;

import com.welmerix.rubix.query.remote.flex.QueryRequest;

import java.util.TimeZone;

import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;

public class TimeFilterVisitor extends FilterVisitor {

	public TimeFilterVisitor(QueryRequest request, String timezone) {
		super(request, timezone);
	}

	/**
	 * Delegates to visit(Parenthesis), which removes one level of parentheses and passes the inner
	 * expression back through this visitor.
	 */
	public void visitFilter(Parenthesis paren) {
		visit(paren);
	}

	public void visit(Parenthesis paren) {
		paren.getExpression().accept(this);
	}

	/**
	 * If the literal's getTime is 1,000,000,000,000 ms and the offset is 0, the start time becomes
	 * 1,000,000,000 seconds; integer division drops any leftover milliseconds.
	 */
	public void visit(GreaterThanEquals greaterThanEquals) {
		if (greaterThanEquals.getRightExpression() instanceof TimestampValue) {
			TimestampValue ts = (TimestampValue) greaterThanEquals
					.getRightExpression();
			Long timestamp = ts.getValue().getTime();
			long actualTimestamp = adjustTimestampForTimeeZone(timestamp, timeZone);
			request.setStartTime(actualTimestamp / 1000);

		} else {
			// Anything other than a timestamp literal, such as a number or a column, stops the
			// parse with IllegalArgumentException; the message puts the class name directly before
			// the text.
			throw new IllegalArgumentException(greaterThanEquals
					.getRightExpression().getClass()
					+ "is not TimestampValue class");
		}
	}

	/**
	 * Sets the end time the same way. Each matching comparison calls the setter, so a later <=
	 * overwrites an earlier one.
	 */
	public void visit(MinorThanEquals minorThanEquals) {
		if (minorThanEquals.getRightExpression() instanceof TimestampValue) {
			TimestampValue ts = (TimestampValue) minorThanEquals
					.getRightExpression();
			Long timestamp = ts.getValue().getTime();
			long actualTimestamp = adjustTimestampForTimeeZone(timestamp, timeZone);
			request.setEndTime(actualTimestamp / 1000);
		} else {
			throw new IllegalArgumentException(minorThanEquals
					.getRightExpression().getClass()
					+ "is not TimestampValue class");
		}
	}
	
	/**
	 * Subtracts the zone's offset at the timestamp. With an offset of
	 * +5:30, 1,000,000,000,000 ms becomes 999,980,200,000 ms. An unknown zone id gives GMT, with
	 * offset 0.
	 */
	private long adjustTimestampForTimeeZone(long timestamp, String timeZone) {
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		// getOffset at this instant includes any daylight saving in force then.
		int offset = tz.getOffset(timestamp);
		return timestamp - (offset);
	}

}
