/*
 * Maps between ids of type K and values of type V, in both directions.
 */
package com.welmerix.rubix.configuration;

public interface IDimensionDataSource<K, V> {
	
	public K getId(V value);
	
	public V getName(K id); 
}
