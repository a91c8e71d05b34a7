/*
 * Transformer with the directions of TableIdNameTransformer swapped: convertFrom turns a stored
 * integer id into its name, and convertTo turns a name back into an id. Both go through
 * HibernateIdNameBiMap for the NameIdType given at construction. A lookup that returns null falls
 * back to the unknown entity's name or id.
 */
package com.welmerix.rubix.rules;

import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IUnknownEntity;
import com.welmerix.rubix.query.DataService;
import com.welmerix.rubix.query.IDimensionValueTransformer;
import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.ITableBasedTransformer;
import com.welmerix.rubix.query.data.AbstractTableData;

import java.util.Map;
import java.util.Set;

public class TableNameIdTransformer implements ITableBasedTransformer<Integer, String> {

    private IUnknownEntity unknownEntity;
    private NameIdType nameIdType;
    
    /**
     * unknownEntity is dereferenced on every failed lookup, so it must be non-null whenever a
     * value can be missing from the cache.
     */
    public TableNameIdTransformer(NameIdType nameIdType, IUnknownEntity unknownEntity) {
        this.nameIdType = nameIdType;
        this.unknownEntity = unknownEntity;
    }
    
    @Override
    public String convertFrom (Integer val) {
        // An id with no cached name, such as one never loaded from IdNameMap, is not logged; the
        // unknown entity's name is returned instead.
        String name = HibernateIdNameBiMap.getInstance().getName(nameIdType, val);
        if (name == null) {
            name = unknownEntity.getName();
        }
        return name;
    }

    @Override
    public Integer convertTo (String val) {
        // A name with no id is logged at warn level by HibernateIdNameBiMap and then replaced by
        // the unknown entity's id, using GenericIdNameBiMap.NO_RELOAD_POLICY.
        Integer id = HibernateIdNameBiMap.getInstance().getId(nameIdType, val);
        if (id == null) {
            id = unknownEntity.getId();
        }
        return id;
    }

    @Override
    public NameIdType getNameIdType () {
        return nameIdType;
    }

    @Override
    public Class getNameIdTable () {
        return IdNameMap.class;
    }

    @Override
    public IUnknownEntity getUnknownEntity () {
        return unknownEntity;
    }

    @Override
    public Integer convertObjectToBaseType (Object obj) {
        return null;
    }

	@Override
	public void setRequestParams(Map<String, Object> requestParams) {
		
	}

	@Override
	public Set<Integer> getAllValues() {
		return null;
	}

	@Override
	public IDimensionValueTransformer init(DataService dataService,
			IQueryRequest queryRequest,
			AbstractTableData abstractTableData) {
		return null;
	}

	@Override
	public Integer convertTo(Integer keyValue, String val) {
		return null;
	}

	@Override
	public Integer convertTo(Map<IDimension, String> id) {
		return null;
	}

	@Override
	public Integer[] convertTo(Integer keyValue, String... val) {
		return null;
	}
    
}
