/*
 * Base class for dimension value transformers, whose default methods either pass the work along or
 * throw UnsupportedOperationException. Conversion flows from the array form, through the keyed
 * single-value form, to the plain single-value convertTo, which throws here, so a subclass must
 * override at least one of these levels. init returns this same instance, so only subclasses that
 * keep per-request state need to build a new one.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.query.data.AbstractTableData;

import java.util.Map;
import java.util.Set;

import netreflex.messages.StringNameType;

import util.granularity.TypeId;

public abstract class AbstractConvertor<F, T> implements IDimensionValueTransformer<F, T>{
	
	protected String stringNameType;
	protected ConvertorType convertorType;
	
	protected Map<String,Object> requestParams;
	@Override
	public void setRequestParams(Map<String, Object> requestParams) {
		this.requestParams = requestParams;
		
	}

	public AbstractConvertor(StringNameType stringNameType , ConvertorType converterType) {
		// Only the enum constant's name is kept, and a null type leaves the field null.
		this.stringNameType = stringNameType != null ? stringNameType.name() : null ;
		this.convertorType = converterType;
	}
	
	@Deprecated
	public AbstractConvertor(TypeId typeId, ConvertorType converterType) {
		this(StringNameType.findByValue(typeId.getPSType(typeId)), converterType);
	}

	public AbstractConvertor(String stringNameType,ConvertorType converterType) {
		this.stringNameType = stringNameType;
		this.convertorType = converterType;
	}
	
	public AbstractConvertor(ConvertorType converterType) {
		this.convertorType = converterType;
	}	
	
	public AbstractConvertor() {
		
	}
	
	@Override
	public F[] convertTo(Integer keyValue, T[] val)
	{
		
		// Each element is converted in order with the same key into an array of the same length,
		// so an empty input gives an empty array.
		Object [] array = new Object[val.length];
		int i = 0;
		for (Object object : val) {
			array[i++] = convertTo(keyValue, (T)object); 
		}
		return (F[]) array;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public IDimensionValueTransformer init(DataService dataService , IQueryRequest queryRequest,AbstractTableData abstractTableData)
	{
		return this;
	}
	@Override
	public T convertFrom(F id)
	{
		throw new UnsupportedOperationException("Unsupported Operation");
	}

	@Override
	public Set<F> getAllValues()
	{
		throw new UnsupportedOperationException("Unsupported Operation");
	}

	@Override
	public F convertObjectToBaseType(Object obj)
	{
		throw new UnsupportedOperationException("Unsupported Operation");
	}

	@Override
	public F convertTo(Integer keyValue, T val)
	{
		return convertTo(val);
	}

	@Override
	public F convertTo(T val)
	{
		throw new UnsupportedOperationException("convertTo operation not allowed");
	}

	@Override
	public F convertTo(Map<IDimension,T> map)
	{
		// Only a one-entry map is accepted, and its single value goes to convertTo. An empty map,
		// or one with two or more entries, throws IllegalArgumentException.
		if(map.size() == 1)
		{
			return convertTo(map.get(map.keySet().iterator().next()));
		}
		else
		{
			throw new IllegalArgumentException("Arguments more than one not supported for the map " + map);
		}
	}
}
