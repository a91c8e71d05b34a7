/*
 * Base for search tables that lists the public fields of the concrete class by reflection and
 * reports tables as not local by default.
 */
package com.welmerix.rubix.search;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractSearchTable implements ISearchTable {
	
	@Override
	public Field[] getFieldNames(){
		Set<Field> fieldNames = new HashSet<Field>();
		// Class.getFields returns public fields, including static and inherited ones, so
		// TOTAL_RECORD shows up for local tables; the HashSet leaves the array order undefined.
		Class<? extends ISearchTable> currentClass = this.getClass();
		// TODO exclude ISearchTable entities.
		for (Field field : currentClass.getFields()){
			fieldNames.add(field);
		}
		return fieldNames.toArray(new Field[fieldNames.size()]);
	}

	@Override
	public boolean isLocal() {
		return false;
	}
	
}
