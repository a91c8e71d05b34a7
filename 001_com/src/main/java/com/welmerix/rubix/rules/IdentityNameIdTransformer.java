/*
 * Transformer for dimensions whose stored value already is the name: convertFrom and convertTo
 * hand back their argument unchanged. getNameIdType, getNameIdTable and getUnknownEntity expose
 * the NameIdType, the IdNameMap table class and the unknown entity given at construction.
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

public class IdentityNameIdTransformer implements ITableBasedTransformer<String, String> {

    private IUnknownEntity unknownEntity;
    private NameIdType nameIdType;
    
    /**
     * Neither argument is checked; both are stored as given and returned by their getters.
     */
    public IdentityNameIdTransformer(NameIdType nameIdType, IUnknownEntity unknownEntity) {
        this.nameIdType = nameIdType;
        this.unknownEntity = unknownEntity;
    }
    
    @Override
    public String convertFrom (String val) {
        // No lookup in HibernateIdNameBiMap takes place: the same string comes back, null
        // included.
        return val;
    }

    @Override
    public String convertTo (String id) {
    	// The unknown entity is never used as a fallback here, since nothing can fail to be found.
    	return id;
    }

    @Override
    public NameIdType getNameIdType () {
        return nameIdType;
    }
    
    @Override
    public Class getNameIdTable () {
        // Reports IdNameMap as its table even though its own conversions never read it.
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
	public String convertTo(Integer keyValue, String val) {
		return null;
	}

	@Override
	public String convertTo(Map<IDimension, String> id) {
		return null;
	}

	@Override
	public String[] convertTo(Integer keyValue, String[] val) {
		return null;
	}
    
}
