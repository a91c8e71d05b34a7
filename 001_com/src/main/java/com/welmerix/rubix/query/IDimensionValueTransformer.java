package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.query.data.AbstractTableData;

import java.util.Map;
import java.util.Set;

/**
 * Converts values from one dimension to another. Used by Framework internally
 * to convert names passed by QueryRequest to corresponding ids as Queries on Cube are only fired
 * on Ids. Also used on other dimensions which might have values in any binary
 * relation (e.g. Last Hop AS Name can have two different values because of 2
 * LINX datasource uploads etc)
 */
public interface IDimensionValueTransformer<F, T> {

	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	
	/**
	 * Converts from type F to type T
	 * @param val
	 * @return
	 */
	public T convertFrom(F val);

	/**
	 * Converts from type T to type F
	 * @param id
	 * @return
	 */
	public F convertTo(T id);
	
	/**
	 * Converts from a map of dimensions to values of type T
	 * @param dimNameIdMapping
	 * @return
	 */
	public F convertTo(Map<IDimension, T> dimNameIdMapping);

	/**
	 * Optional method. If it is not possible to convert for all values of type T then a default method should
	 * be provided which can be used in case of exception. Return null if default can be given.
	 * @return
	 */
	public Set<F> getAllValues();
	
	/**
	 * Framework methods. Never to be used by Programmer.
	 */
	public F convertObjectToBaseType(Object obj);

	public void setRequestParams(Map<String, Object> requestParamters);

	/**
	 * May return a new per-request instance instead of this, so callers must use the returned
	 * object.
	 */
	public IDimensionValueTransformer init(DataService dataService ,IQueryRequest queryRequest, AbstractTableData tableData);

	/**
	 * dim is a row key into the table data; HourByDayTransformer looks up the row's dimension
	 * values with it.
	 */
	public abstract F convertTo(Integer dim, T val);

	public abstract F[] convertTo(Integer dim, T[] val);
}
