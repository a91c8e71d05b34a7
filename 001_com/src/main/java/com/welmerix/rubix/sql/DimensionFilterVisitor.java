/*
 * Converts a parsed SQL filter expression into groups of dimension filters on a QueryRequest.
 * visitFilter is the entry point and visits the expression inside the outer parenthesis. Each
 * operand of a chain of ORs becomes its own FilterData, built by a fresh inner visitor, while an
 * equality met directly is added to one shared FilterData. After the walk, the shared group is
 * appended if it holds any filter, and the collected list replaces the request's filter data. A
 * comparison becomes a SingleFilter only when its right side is a long literal or a string that
 * parses as an int.
 */
package com.welmerix.rubix.sql;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.parameters.FilterObject;
import com.welmerix.rubix.query.remote.flex.FilterData;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.SingleFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;

public class DimensionFilterVisitor extends FilterVisitor {

    /**
     * Holds groups in the order they were found: OR operands are added during the walk, and the
     * shared group is added last.
     */
    private List<FilterData> dimensionFilters = new ArrayList<FilterData>();
    
    /**
     * Gathers equalities seen outside any OR; its filter list stays null until the first accepted
     * one.
     */
    private FilterData dimensionFilter = new FilterData();
    
	public DimensionFilterVisitor(QueryRequest request, String timeZone) {
		super(request, timeZone);
	}
    
    @Override
	public void visitFilter(Parenthesis parenthesis) {
		parenthesis.getExpression().accept(this);
		// An empty or never-filled shared group is not added, but the list is still set on the
		// request, even when it is empty.
		if (dimensionFilter.getFilters() != null && !dimensionFilter.getFilters().isEmpty())
			this.dimensionFilters.add(dimensionFilter);
		this.request.setFilterData(this.dimensionFilters);
	}

    /**
     * Recurses into OR operands on either side, so (a OR b) OR c yields three groups in the order
     * a, b, c. A parenthesised OR is a Parenthesis, not an OrExpression, so it goes to the inner
     * visitor as one operand.
     */
    @Override
    public void visit(OrExpression orExpression) {
    	
    	// if the expression is not Or Expression, we have reached the end.
    	if (orExpression.getLeftExpression() instanceof OrExpression)
    		orExpression.getLeftExpression().accept(this);
    	else {
    		// A new inner visitor for each operand gives each group its own FilterData.
    		InnerDimensionFilterVisitor innerDimensionFilterVisitor = new InnerDimensionFilterVisitor();
    		dimensionFilters.add(innerDimensionFilterVisitor.getFilterData(orExpression.getLeftExpression()));
    	}
    	
    	if (orExpression.getRightExpression() instanceof OrExpression)
    		orExpression.getRightExpression().accept(this);
    	else {
    		InnerDimensionFilterVisitor innerDimensionFilterVisitor = new InnerDimensionFilterVisitor();
    		dimensionFilters.add(innerDimensionFilterVisitor.getFilterData(orExpression.getRightExpression()));
    	}
    }
    
    @Override
	public void visit(EqualsTo equalsTo) {
		// The inner visitor is used here only for conversion; null means a string right side that
		// is not an int, and the equality is skipped.
		SingleFilter singleFilter = new InnerDimensionFilterVisitor().getSingleFilter(equalsTo);
		if (singleFilter == null)
			return;
		if (this.dimensionFilter.getFilters() == null)
			this.dimensionFilter.setFilters(Lists.<SingleFilter> newArrayList());
		this.dimensionFilter.getFilters().add(singleFilter);
    }
    
    /**
     * Builds one FilterData from a single operand: comparisons add SingleFilters, and parentheses
     * are unwrapped so comparisons inside them land in the same group.
     */
    class InnerDimensionFilterVisitor extends AbstractExpressionVisitor {
    	
    	/**
    	 * Replaced on every getFilterData call, so one instance serves one call at a time.
    	 */
    	private FilterData data;
    	
    	FilterData getFilterData(Expression exp) {
    		data = new FilterData();
    		exp.accept(this);
    		return data;
    	}
    	
    	/**
    	 * The dimension comes from the left side. The right side must be a StringValue or a
    	 * LongValue, since anything else fails the cast. A string is accepted only if
    	 * Integer.valueOf parses it: '42' is kept, while 'abc', or '3000000000' beyond int range,
    	 * returns null.
    	 */
    	private SingleFilter getSingleFilter(EqualsTo expression) {
    		
    		SingleFilter singleFilter = new SingleFilter();
    		singleFilter.setDimension(SelectRubixSqlParser.parseLeftExpressionString(expression.getLeftExpression()));
    		singleFilter.setCondition(FilterObject.Condition.EQUAL.name());
    		if (expression.getRightExpression() instanceof StringValue) {
    			try {
    				// check if the value is an integer or not.
    				Integer.valueOf(((StringValue)expression.getRightExpression()).getValue());
    			} catch(NumberFormatException e) {
    				// Return null and don't add the expression.
    				return null;
    			}
    			// The original text is stored, so '007' stays "007" rather than "7".
    			singleFilter.setValue(((StringValue)expression.getRightExpression()).getValue());
    		} else {
    			singleFilter.setValue(String.valueOf(((LongValue)expression.getRightExpression()).getValue()));
    		}
    		return singleFilter;
    	}
    	
    	/**
    	 * Follows the same rules as the EqualsTo overload but records the NOT_EQUAL condition.
    	 */
    	private SingleFilter getSingleFilter(NotEqualsTo expression) {
    		
    		SingleFilter singleFilter = new SingleFilter();
    		singleFilter.setDimension(SelectRubixSqlParser.parseLeftExpressionString(expression.getLeftExpression()));
    		singleFilter.setCondition(FilterObject.Condition.NOT_EQUAL.name());
    		if (expression.getRightExpression() instanceof StringValue) {
    			try {
    				// check if the value is an integer or not.
    				Integer.valueOf(((StringValue)expression.getRightExpression()).getValue());
    			} catch(NumberFormatException e) {
    				// Return null and don't add the expression.
    				return null;
    			}
    			singleFilter.setValue(((StringValue)expression.getRightExpression()).getValue());
    		} else {
    			singleFilter.setValue(String.valueOf(((LongValue)expression.getRightExpression()).getValue()));
    		}
    		return singleFilter;
    	}
        
        @Override
        public void visit(Parenthesis parenthesis) {
        	parenthesis.getExpression().accept(this);
        }
    	
        @Override
    	public void visit(EqualsTo equalsTo) {
    		// The list is created before conversion, so a rejected comparison still leaves an
    		// empty, non-null list in the group.
    		if (this.data.getFilters() == null)
    			this.data.setFilters(Lists.<SingleFilter> newArrayList());
    		SingleFilter singleFilter = getSingleFilter(equalsTo);
    		if (singleFilter != null)
    			this.data.getFilters().add(singleFilter);
        }
    	
        @Override
    	public void visit(NotEqualsTo notEqualsTo) {
    		if (this.data.getFilters() == null)
    			this.data.setFilters(Lists.<SingleFilter> newArrayList());
    		SingleFilter singleFilter = getSingleFilter(notEqualsTo);
    		if (singleFilter != null)
    			this.data.getFilters().add(singleFilter);
        }
    }
}
