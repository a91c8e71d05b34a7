/*
 * Turns an Integer into its decimal string, and turns a String back into an Integer only through
 * convertObjectToBaseType. Both convertTo overloads and getAllValues return null. It is built with
 * a null name type and the STATIC convertor type.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.query.AbstractConvertor;
import com.welmerix.rubix.query.ConvertorType;

import java.util.Map;
import java.util.Set;

import netreflex.messages.StringNameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityConvertor extends AbstractConvertor<Integer, String> {

	private static Logger logger = LoggerFactory.getLogger(IdentityConvertor.class);

	public IdentityConvertor() {
		super((StringNameType) null, ConvertorType.STATIC);
	}

	@Override
	public String convertFrom(Integer val) {
		// A null val fails with NullPointerException when it is unboxed for Integer.toString.
		return Integer.toString(val);
	}

	@Override
	public Integer convertTo(String id) {
		return null;
	}
	
	@Override
	public Integer convertTo(Map<IDimension, String> id) {
		return null;
	}

	@Override
	public Set<Integer> getAllValues() {
		return null;
	}

	@Override
	public Integer convertObjectToBaseType(Object obj) {
		if(obj instanceof String) {
			String intStr = (String)obj;
			// A non-numeric string throws NumberFormatException, for example "12a".
			return Integer.parseInt(intStr);
		}
		// Any non-String input, an Integer included, gives null.
		return null;
	}

}
