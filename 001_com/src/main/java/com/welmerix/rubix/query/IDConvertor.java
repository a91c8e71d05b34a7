/*
 * Maps names of one StringNameType to integer IDs and back through the shared IDNameBiMap
 * singleton, as a STATIC convertor. Each lookup passes the reload policy when one was given. A
 * lookup failure is logged and then rethrown as IllegalArgumentException.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.configuration.IDNameBiMap;
import com.welmerix.rubix.nameid.IChangeListener;
import com.welmerix.rubix.nameid.IReloadPolicy;

import java.util.List;
import java.util.Set;

import netreflex.messages.StringNameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.cache.DataNotFoundException;
import util.granularity.TypeId;

/**
 * Gives implementation of AbstractConvertor. Used internally to convert names
 * passed by QueryRequest to corresponding ids as Queries on Cube are only fired
 * on Ids
 */
public class IDConvertor extends AbstractConvertor<String, Integer> {
	
	private static Logger logger = LoggerFactory.getLogger(IDConvertor.class);

	private IReloadPolicy reloadPolicy;
	
	/**
	 * Derives the name type from the TypeId through getPSType and StringNameType.findByValue.
	 */
	public IDConvertor(TypeId typeId) {
		super(StringNameType.findByValue(typeId.getPSType(typeId)), ConvertorType.STATIC);
	}
	
	public IDConvertor(StringNameType stringNameType) {
		super(stringNameType, ConvertorType.STATIC);
	}

	public IDConvertor(StringNameType stringNameType, IReloadPolicy reloadPolicy, List<IChangeListener> changeListeners) {
		super(stringNameType, ConvertorType.STATIC);
		this.reloadPolicy = reloadPolicy;
		// Listeners are registered under the type's name, or under a null name when no type is
		// given.
		IDNameBiMap.getInstance().registerChangeListeners(stringNameType == null ? null : stringNameType.name(), changeListeners);
	}
	
	/**
	 * Passes the reload policy to IDNameBiMap only when one was set; a DataNotFoundException is
	 * logged and rethrown as IllegalArgumentException naming the value.
	 */
	@Override
	public Integer convertFrom(String val) {
		try{
		if(reloadPolicy != null)
		{
			return IDNameBiMap.getInstance().getID(stringNameType, val, reloadPolicy);
		}
		return IDNameBiMap.getInstance().getID(stringNameType, val);
		}catch(DataNotFoundException e){
			logger.error("Error in getting ID for " + val + " " + e);
			throw new IllegalArgumentException("Error in getting ID for " + val + " " + e);
		}
	}

	/**
	 * Same lookup from ID to name, with the same reload-policy choice and error handling.
	 */
	@Override
	public String convertTo(Integer id) {
		try{
		if(reloadPolicy != null)
		{
			return IDNameBiMap.getInstance().getName(stringNameType, id, reloadPolicy);
		}
		return IDNameBiMap.getInstance().getName(stringNameType, id);
		}catch(DataNotFoundException e){
			logger.error("Error in getting the name for " + id + " " + e);
			throw new IllegalArgumentException("Error in getting the name for " + id + " " + e);
		}
	}

	@Override
	public Set<String> getAllValues() {
		return null;
	}
	
	/**
	 * A null object makes toString throw NullPointerException.
	 */
	@Override
	public String convertObjectToBaseType(Object obj) {
		return obj.toString();
	}

}
