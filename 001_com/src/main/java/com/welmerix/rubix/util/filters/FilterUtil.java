/*
 * Applies filter lists as a logical AND: filter keeps the array elements every filter accepts, and
 * accept tests one object. Both stop at the first rejection, and an empty list accepts everything.
 */
package com.welmerix.rubix.util.filters;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.List;

public class FilterUtil {

	@SuppressWarnings("unchecked")
	public static <T> T[] filter(T[] src, List<Filter<T>> filters) {
		
		List<T> filteredData = new LinkedList<T>();
		
		for(int i=0;i<src.length;i++) {
			
			boolean canBeAccepted = true;
			
			for(Filter filter : filters) {
				canBeAccepted = canBeAccepted && filter.accept(src[i]);
				if(!canBeAccepted)
					break;
			}
			
			if(canBeAccepted)
				filteredData.add(src[i]);
		}
		
		// Sizing the array by the source's runtime component type makes a String[] input produce a
		// String[] result, so the cast to T[] holds.
		Object[] obj = (Object[]) Array.newInstance(src.getClass().getComponentType(), 0);
		obj = filteredData.toArray(obj);
		
		return (T[])obj;
	}
	
	public <T> boolean accept(T src, List<Filter<T>> filters){
		
		boolean accept = true;
		
		for(Filter<T> filter : filters) {
			accept = accept && filter.accept(src);
			if(!accept)
				break;
		}
		
		return accept;
	}
}
