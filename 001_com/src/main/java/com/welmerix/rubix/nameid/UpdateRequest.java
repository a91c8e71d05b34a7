/*
 * Carries a dimension name and its list of value updates to ISearchService.update. The list is
 * stored as given, not copied, and neither field changes after construction.
 */
package com.welmerix.rubix.nameid;

import java.util.List;

public class UpdateRequest {

    private String genericDimension;
    private List<UpdateInfo> updateInfoList;

    public UpdateRequest(String genericDimension, List<UpdateInfo> updateInfoList) {
        super();
        this.genericDimension = genericDimension;
        this.updateInfoList = updateInfoList;
    }

    public String getGenericDimension() {
        return genericDimension;
    }

    public List<UpdateInfo> getUpdateInfoList() {
        return updateInfoList;
    }

	@Override
	public String toString() {
		return "UpdateRequest [genericDimension=" + genericDimension
				+ ", updateInfo=" + updateInfoList + "]";
	}
}
