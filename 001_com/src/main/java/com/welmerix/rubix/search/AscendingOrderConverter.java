/*
 * Turns a SortOrder into a Hibernate ascending order on its dimension name, as a Guava Function.
 */
package com.welmerix.rubix.search;

import com.google.common.base.Function;

public class AscendingOrderConverter implements Function<SortOrder, org.hibernate.criterion.Order> {

	@Override
	public org.hibernate.criterion.Order apply(SortOrder sortOrder) {
		return org.hibernate.criterion.Order.asc(sortOrder.getDimensionName());
	}

}
