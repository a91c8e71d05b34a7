/*
 * Sort directions, each holding the converter that turns a SortOrder into the matching Hibernate
 * ascending or descending Order.
 */
package com.welmerix.rubix.search;

import com.google.common.base.Function;

public enum Order {
	
	asc(new AscendingOrderConverter()),
	desc(new DescendingOrderConverter());
	
	public Function<SortOrder, org.hibernate.criterion.Order> hibernateOrderConverter;
	
	private Order(Function<SortOrder, org.hibernate.criterion.Order> hibernateOrderConverter){
	    this.hibernateOrderConverter = hibernateOrderConverter;
	}
	
}
