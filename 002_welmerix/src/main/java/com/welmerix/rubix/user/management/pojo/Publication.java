/*
 * Maps a published report to the users and groups it is shown to through the publication_user and
 * publication_group join tables, both owned here, so editing these sets is what Hibernate writes;
 * both sets load eagerly.
 */
package com.welmerix.rubix.user.management.pojo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A report published to users and groups, keyed by the report's id.
 */
@Entity
@Table(name = "publication")
public class Publication implements Serializable {

	private static final long serialVersionUID = 3021518466359716398L;

	/**
	 * Assigned by the caller, not generated: it is the report's own id, and 0 until set.
	 */
	private int reportId;
	private Set<UserInfo> users = new HashSet<UserInfo>();
	private Set<Group> groups = new HashSet<Group>();

	public Publication() {
	}

	@Id
	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}

	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "publication_user", joinColumns = @JoinColumn(name = "reportId"), inverseJoinColumns = @JoinColumn(name = "userName"))
	public Set<UserInfo> getUsers() {
		return users;
	}

	public void setUsers(Set<UserInfo> users) {
		this.users = users;
	}

	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "publication_group", joinColumns = @JoinColumn(name = "reportId"), inverseJoinColumns = @JoinColumn(name = "groupName"))
	public Set<Group> getGroups() {
		return groups;
	}

	public void setGroups(Set<Group> groups) {
		this.groups = groups;
	}

	/**
	 * Equality and hash use only reportId, so two unsaved publications with the default 0 count as
	 * equal, and a set keeps at most one of them.
	 */
	@Override
	public int hashCode() {
		return reportId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Publication)) {
			return false;
		}
		return reportId == ((Publication) obj).getReportId();
	}

	@Override
	public String toString() {
		return "Publication [reportId=" + reportId + "]";
	}
}
