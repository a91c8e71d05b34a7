/*
 * Serializable view wrapper around a Group. The name and version accessors read and write straight
 * through to the wrapped instance.
 */
package com.welmerix.rubix.user.management.ui;

import com.welmerix.rubix.user.management.pojo.Group;

import java.io.Serializable;

public class GroupVO implements Serializable {

	private static final long serialVersionUID = 2261025027747251840L;
	/**
	 * Shared with subclasses, which read and write members through it.
	 */
	protected Group group;

	/**
	 * Starts with a new empty Group, so setters work without a prior assignment.
	 */
	public GroupVO () {
		group = new Group();
	}
	
	public GroupVO(Group group) {
		this.group = group;
	}

	/**
	 * Returns the live wrapped instance, so changes made through it show in this wrapper.
	 */
	public Group group() {
		return group;
	}

	public void setGroupName(String n) {
		group.setGroupName(n);
	}

	public String getGroupName() {
		return group.getGroupName();
	}

	public void setVersion(int v) {
		group.setVersion(v);
	}

	public int getVersion() {
		return group.getVersion();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GroupVO [group=");
		builder.append(group);
		builder.append("]");
		return builder.toString();
	}

}
