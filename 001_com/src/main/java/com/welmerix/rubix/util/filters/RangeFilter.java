/*
 * Accepts an object when a reflected no-argument getter returns a Double inside a closed range
 * given as a two-element array. Null input, a null result, a range that is not exactly two
 * elements, or reflection errors reject it.
 */
package com.welmerix.rubix.util.filters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RangeFilter<T> implements Filter<T>{
	
	private Method method;
	private Double[] value;
	
	public RangeFilter(Method method, Double[] value) {
		this.method = method;
		this.value=value;
	}

	public boolean accept(T data) {
		try {
			if(data==null) {
				return false;
			}
			if(value==null || value.length != 2) {
				return false;
			}
			double rangeBegin = value[0];
			double rangeEnd = value[1];
			
			Double actualValue = (Double) method.invoke(data);
			if(actualValue == null) {
				return false;
			}
			
			// Both bounds are inclusive: with range {1.0, 5.0}, both 1.0 and 5.0 pass, and a range
			// whose begin exceeds its end accepts nothing.
			if(rangeBegin<=actualValue && actualValue<=rangeEnd) {
				return true;
			}
			
			return false;
			
		} catch (IllegalArgumentException e) {
			return false;
		} catch (IllegalAccessException e) {
			return false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return false;
		}
	}

}
