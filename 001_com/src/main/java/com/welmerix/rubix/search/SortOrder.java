package com.welmerix.rubix.search;

/**
 * This class is used to store sort order.It has fields described below : -
 * 	1)dimensionName- denoted by string
 * 	2)sortOrder- denoted by enum Order
 * 
 */
public class SortOrder {

	private String dimensionName;
	private Order sortOrder;

	/**
	 * Both fields stay null until set.
	 */
	public SortOrder() {

	}

	/**
	 * Arguments are stored as given, without checks, so either may be null.
	 */
	public SortOrder(String dimensionName, Order sortOrder) {
		this.dimensionName = dimensionName;
		this.sortOrder = sortOrder;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	public Order getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Order sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public String toString() {
		return "SortOrder [dimensionName=" + dimensionName + ", sortOrder="
				+ sortOrder + "]";
	}

}
