/*
 * Describes a cache type by its name and four kind flags, and redeclares hashCode and equals from
 * Object.
 */
package com.welmerix.rubix.core;

public interface ICacheType {
	
	public String getName();
	
	public int hashCode();
		
	public boolean equals(Object obj);
	
	public boolean isTimeseries();
	
	public boolean isAggregate();
		
	public boolean isAll();
	
	public boolean isSingleEntity();
	
}
