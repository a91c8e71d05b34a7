/*
 * Holds one change to an id-keyed value: its kind, the id, and the value before and after. Fields
 * are set only in the constructor and there are no setters, so an event keeps its contents.
 * Listeners such as AddListener and UpdateListener read the id and the values according to the
 * event type.
 */
package com.welmerix.rubix.nameid;

public class ChangeEvent implements IChangeEvent {

    private EventType type;
    private Integer id;
    private String oldVal;
    private String newVal;
    
    public ChangeEvent(EventType type, Integer id, String oldVal, String newVal) {
        super();
        this.type = type;
        this.id = id;
        this.oldVal = oldVal;
        this.newVal = newVal;
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.nameid.IChangeEvent#getId()
     */
    @Override
    public Integer getId() {
        return id;
    }
    
    /* (non-Javadoc)
     * @see com.welmerix.rubix.nameid.IChangeEvent#getEventType()
     */
    @Override
    public EventType getEventType() {
        return type;
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.nameid.IChangeEvent#getOldValue()
     */
    @Override
    public String getOldValue() {
        return oldVal;
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.nameid.IChangeEvent#getNewValue()
     */
    @Override
    public String getNewValue() {
        return newVal;
    }

	@Override
	public String toString() {
		// Printed inside ChangeInfo.toString, which the listeners log at debug level.
		return "ChangeEvent [type=" + type + ", id=" + id + ", oldVal="
				+ oldVal + ", newVal=" + newVal + "]";
	}
    
	
}
