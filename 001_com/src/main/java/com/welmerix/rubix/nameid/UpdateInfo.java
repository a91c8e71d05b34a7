/*
 * Old and new value pair for one search-index update. Listeners fill it from change events, and it
 * does not change after construction.
 */
package com.welmerix.rubix.nameid;

public class UpdateInfo {

    private Object oldVal;
    private Object newVal;
    
    public UpdateInfo(Object oldVal, Object newVal) {
        super();
        this.oldVal = oldVal;
        this.newVal = newVal;
    }

    public Object getOldVal() {
        return oldVal;
    }

    public Object getNewVal() {
        return newVal;
    }

	@Override
	public String toString() {
		return "UpdateInfo [oldVal=" + oldVal + ", newVal=" + newVal + "]";
	}
    
}
