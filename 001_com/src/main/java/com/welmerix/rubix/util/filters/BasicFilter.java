/*
 * Accepts an object only when a reflected no-argument getter returns a Double equal to the
 * configured value; null input or reflection errors reject it.
 */
package com.welmerix.rubix.util.filters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BasicFilter<T> implements Filter<T>{
	
	private Method method;
	private Double value;
	
	public BasicFilter(Method method, double value) {
		this.method = method;
		this.value = value;
	}

	public boolean accept(T data) {
		try {
			if(data==null) {
				return false;
			}
			Double actualValue = (Double) method.invoke(data);
			// Double.equals compares bit patterns, so 0.0 and -0.0 differ and NaN matches NaN.
			return value.equals(actualValue);
		} catch (IllegalArgumentException e) {
			return false;
		} catch (IllegalAccessException e) {
			return false;
		} catch (InvocationTargetException e) {
			return false;
		}
	}

}
