/*
 * Wraps a batch of change events for delivery to IChangeListener implementations. It stores the
 * list reference passed in and returns that same list, without copying.
 */
package com.welmerix.rubix.nameid;

import java.util.List;

public class ChangeInfo implements IChangeInfo {

    private List<IChangeEvent> changeEvents;

    public ChangeInfo(List<IChangeEvent> changeEvents) {
        super();
        this.changeEvents = changeEvents;
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.nameid.IChangeInfo#getChangeEvents()
     */
    @Override
    public List<IChangeEvent> getChangeEvents() {
        return changeEvents;
    }

	@Override
	public String toString() {
		return "ChangeInfo [changeEvents=" + changeEvents + "]";
	}
    
}
