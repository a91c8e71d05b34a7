/*
 * Turns integer IDs of one string-name type into names by asking the IDNameBiMap singleton,
 * passing a reload policy when one was given. Only the ID-to-name direction and string-to-integer
 * parsing do work; the reverse lookups and value listing return null.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.configuration.IDNameBiMap;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.nameid.IChangeListener;
import com.welmerix.rubix.nameid.IReloadPolicy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import netreflex.messages.StringNameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.cache.DataNotFoundException;
import util.granularity.TypeId;

public class StringConvertor extends AbstractConvertor<Integer, String> {

	private static Logger logger = LoggerFactory.getLogger(StringConvertor.class);
	private IReloadPolicy reloadPolicy;
	@Deprecated
	public StringConvertor(TypeId typeId) {
		// Maps the type's PS type value to a StringNameType through findByValue before handing it
		// to the parent.
		super(StringNameType.findByValue(typeId.getPSType(typeId)), ConvertorType.STATIC);
	}
	
	public StringConvertor(StringNameType stringNameType) {
		super(stringNameType, ConvertorType.STATIC);
	}
	
	public StringConvertor(StringNameType stringNameType, IReloadPolicy reloadPolicy, List<IChangeListener> changeListeners) {
		super(stringNameType, ConvertorType.STATIC);
		this.reloadPolicy = reloadPolicy;
		// Listeners are registered under the type's name, or under a null key when no type is
		// given.
		IDNameBiMap.getInstance().registerChangeListeners(stringNameType == null ? null : stringNameType.name(), changeListeners);
	}
	
	@Override
	public String convertFrom(Integer val) {
		try
		{
			// With a reload policy the lookup goes through the policy-aware getName; without one
			// the plain lookup is used.
			if(reloadPolicy != null) 
				return IDNameBiMap.getInstance().getName(stringNameType, val.intValue(), reloadPolicy);
			
			return IDNameBiMap.getInstance().getName(stringNameType, val.intValue());
		}
		catch(DataNotFoundException e)
		{
			// A missing ID is logged, then surfaced as an IllegalArgumentException with no
			// message.
			logger.error("Error in getting ID for "+String.valueOf(val)+" "+e);
			throw new IllegalArgumentException();
		}
	}

	
	@Override
	public Integer convertTo(String id) {
		return null;
	}
	


	@Override
	public Set<Integer> getAllValues() {
		return null;
	}

	@Override
	public Integer convertObjectToBaseType(Object obj) {
		// Non-String input always gives null.
		if(obj instanceof String) 
		{
			String intStr = (String) obj;
			try { 
				// A plain integer string parses directly; "12.7" fails here and falls through to
				// the decimal path, which truncates it to 12, and "-3.9" becomes -3, while a
				// non-numeric string makes parseDouble throw NumberFormatException to the caller.
				return Integer.parseInt(intStr); 
			}
			catch (NumberFormatException e) {
				// fall back to parsing decimal strings and truncating
				Double d = Double.parseDouble(intStr);
				return d.intValue();
			}
		}
		
		return null;
	}

	@Override
	public Integer convertTo(Map<IDimension, String> id) {
		return null;
	}

}
