package com.welmerix.rubix.util.filters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ContainsFilter<T> implements Filter<T>{
	
	private Method method;
	private String containedValue;
	
	public ContainsFilter(Method method, String value) {
		this.method = method;
		this.containedValue = value;
	}

	public boolean accept(T data) {
		try {
			if(data == null) {
				return false;
			}
			// A null search string rejects every item instead of matching all.
			if(containedValue == null) {
				return false;
			}
			
			// The match is a case-insensitive substring test: "Rub" accepts "rubix" and "RUBIX".
			String trueValue = (String)method.invoke(data);
			if(trueValue == null) {
				return false;
			}
			
			//We can also consider having a function which can be customized, to have different
			//types/cases of filtering (regex, matches etc.)
			return trueValue.toLowerCase().contains(containedValue.toLowerCase());
			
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
