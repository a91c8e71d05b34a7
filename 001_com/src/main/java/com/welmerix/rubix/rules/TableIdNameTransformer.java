/*
 * Transforms between a dimension's names and their stored integer ids, using HibernateIdNameBiMap
 * for the NameIdType given at construction. convertFrom turns a name into an id, and convertTo
 * turns an id back into a name. When a lookup returns null, the unknown entity's id or name is
 * used instead.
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

public class TableIdNameTransformer implements ITableBasedTransformer<String, Integer> {

    private IUnknownEntity unknownEntity;
    private NameIdType nameIdType;
    
    /**
     * unknownEntity is dereferenced on every failed lookup, so it must be non-null whenever a
     * value can be missing from the cache.
     */
    public TableIdNameTransformer(NameIdType nameIdType, IUnknownEntity unknownEntity) {
        this.nameIdType = nameIdType;
        this.unknownEntity = unknownEntity;
    }
    
    @Override
    public Integer convertFrom (String val) {
        // The two-argument getId applies GenericIdNameBiMap.NO_RELOAD_POLICY. For example, a name
        // with no mapping is logged by HibernateIdNameBiMap and then yields unknownEntity.getId().
        Integer id = HibernateIdNameBiMap.getInstance().getId(nameIdType, val);
        if (id == null) {
            id = unknownEntity.getId();
        }
        return id;
    }

    @Override
    public String convertTo (Integer id) {
        // A missing id falls back to the unknown entity's name silently, since getName does not
        // log.
        String name = HibernateIdNameBiMap.getInstance().getName(nameIdType, id);
        if (name == null) {
            name = unknownEntity.getName();
        }
        return name;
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
    public String convertObjectToBaseType (Object obj) {
        return null;
    }

	@Override
	public void setRequestParams(Map<String, Object> requestParams) {
		
	}

	@Override
	public Set<String> getAllValues() {
		return null;
	}

	@Override
	public IDimensionValueTransformer init(DataService dataService,
			IQueryRequest queryRequest,
			AbstractTableData abstractTableData) {
		return null;
	}

	@Override
	public String convertTo(Integer keyValue, Integer val) {
		return null;
	}

	@Override
	public String convertTo(Map<IDimension, Integer> id) {
		return null;
	}

	@Override
	public String[] convertTo(Integer keyValue, Integer[] val) {
		return null;
	}
    
}
