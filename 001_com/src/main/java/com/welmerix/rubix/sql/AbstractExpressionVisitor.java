/*
 * Walks a parsed SQL condition for subclasses. The defaults descend only through Parenthesis and
 * AND, and both pass this same visitor on, so a subclass overrides just the node types it wants
 * and reaches them however deeply ANDs and parentheses nest them. The defaults do not reach
 * anything under OR, an InverseExpression, CASE, a function, a subquery or a comparison's
 * operands.
 */
package com.welmerix.rubix.sql;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.IntervalExpression;
import net.sf.jsqlparser.expression.InverseExpression;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * Base of the SQL visitors: a Parenthesis descends into its expression and an AndExpression into
 * both sides; every other expression is ignored unless a subclass overrides its visit.
 */
public abstract class AbstractExpressionVisitor implements ExpressionVisitor {

	/**
	 * In ((a = 1)) the EqualsTo reaches visit(EqualsTo) after two hops through this method, so how
	 * deeply parentheses nest makes no difference to what a subclass sees.
	 */
	@Override
	public void visit(Parenthesis parenthesis) {
		parenthesis.getExpression().accept(this);
	}

	/**
	 * Left goes before right, so in a AND b AND c the three conditions arrive in written order
	 * whichever way the parser nests the ANDs; the call depth grows with that nesting.
	 */
	@Override
	public void visit(AndExpression andExpression) {
		andExpression.getLeftExpression().accept(this);
		andExpression.getRightExpression().accept(this);
	}

	@Override
	public void visit(NullValue nullValue) {
	}

	/**
	 * Arguments are not visited, so a column inside a function call is not seen.
	 */
	@Override
	public void visit(Function function) {
	}

	/**
	 * The negated expression is skipped whole, so its comparisons never reach the comparison
	 * visits.
	 */
	@Override
	public void visit(InverseExpression inverseExpression) {
	}

	@Override
	public void visit(JdbcParameter jdbcParameter) {
	}

	@Override
	public void visit(JdbcNamedParameter jdbcNamedParameter) {
	}

	@Override
	public void visit(DoubleValue doubleValue) {
	}

	@Override
	public void visit(LongValue longValue) {
	}

	@Override
	public void visit(DateValue dateValue) {
	}

	@Override
	public void visit(TimeValue timeValue) {
	}

	@Override
	public void visit(TimestampValue timestampValue) {
	}

	@Override
	public void visit(StringValue stringValue) {
	}

	@Override
	public void visit(Addition addition) {
	}

	@Override
	public void visit(Division division) {
	}

	@Override
	public void visit(Multiplication multiplication) {
	}

	@Override
	public void visit(Subtraction subtraction) {
	}

	/**
	 * Neither side is visited: in a = 1 AND (b = 2 OR c = 3) only a = 1 reaches visit(EqualsTo),
	 * since the parenthesis hands the OR to this no-op.
	 */
	@Override
	public void visit(OrExpression orExpression) {
	}

	@Override
	public void visit(Between between) {
	}

	/**
	 * Operands are not visited, so a Column beside a comparison reaches visit(Column) only if the
	 * subclass's override passes this visitor to them; the same holds for the other relational
	 * visits.
	 */
	@Override
	public void visit(EqualsTo equalsTo) {
	}

	@Override
	public void visit(GreaterThan greaterThan) {
	}

	@Override
	public void visit(GreaterThanEquals greaterThanEquals) {
	}

	/**
	 * Neither the left side nor the value list or subquery of an IN is entered.
	 */
	@Override
	public void visit(InExpression inExpression) {
	}

	@Override
	public void visit(IsNullExpression isNullExpression) {
	}

	@Override
	public void visit(LikeExpression likeExpression) {
	}

	@Override
	public void visit(MinorThan minorThan) {
	}

	@Override
	public void visit(MinorThanEquals minorThanEquals) {
	}

	@Override
	public void visit(NotEqualsTo notEqualsTo) {
	}

	/**
	 * Reached only when an override forwards to it, since no default here visits an operand.
	 */
	@Override
	public void visit(Column column) {
	}

	/**
	 * The subquery's own conditions are not walked.
	 */
	@Override
	public void visit(SubSelect subSelect) {
	}

	/**
	 * Neither the WHEN clauses nor the ELSE are entered, so visit(WhenClause) is reached only
	 * through an override.
	 */
	@Override
	public void visit(CaseExpression caseExpression) {
	}

	@Override
	public void visit(WhenClause whenClause) {
	}

	@Override
	public void visit(ExistsExpression existsExpression) {
	}

	@Override
	public void visit(AllComparisonExpression allComparisonExpression) {
	}

	@Override
	public void visit(AnyComparisonExpression anyComparisonExpression) {
	}

	@Override
	public void visit(Concat concat) {
	}

	@Override
	public void visit(Matches matches) {
	}

	@Override
	public void visit(BitwiseAnd bitwiseAnd) {
	}

	@Override
	public void visit(BitwiseOr bitwiseOr) {
	}

	@Override
	public void visit(BitwiseXor bitwiseXor) {
	}

	@Override
	public void visit(CastExpression castExpression) {
	}

	@Override
	public void visit(Modulo modulo) {
	}

	@Override
	public void visit(AnalyticExpression analyticExpression) {
	}

	@Override
	public void visit(ExtractExpression extractExpression) {
	}

	/**
	 * Like every empty visit here, this ends the descent at that node, letting a subclass override
	 * only what it needs.
	 */
	@Override
	public void visit(IntervalExpression intervalExpression) {
	}
}
