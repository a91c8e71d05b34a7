/*
 * Maps a group row and two many-to-many links; with annotations on the getters, Hibernate reads
 * and writes each field through its getter and setter pair, and both sets load eagerly, so reading
 * a group also reads its users and roles.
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
import javax.persistence.Version;

/**
 * A group of users, keyed by group name ("group" is an SQL keyword, hence the table name). Users
 * own their membership; the group owns its links to roles.
 */
@Entity
@Table(name = "groupinfo")
public class Group implements Serializable {

	private static final long serialVersionUID = 4461497542371695163L;

	private String groupName;
	private int version;
	private Set<UserInfo> users = new HashSet<UserInfo>();
	private Set<Role> roles = new HashSet<Role>();

	public Group() {
	}

	@Id
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Optimistic-lock counter: Hibernate raises it on each update and rejects an update whose
	 * version no longer matches the row.
	 */
	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Inverse side of UserInfo.groups: adding a user to this set alone writes nothing to
	 * user_group; the link must be added on the user, with addGroup.
	 */
	@ManyToMany(mappedBy = "groups", fetch = FetchType.EAGER)
	public Set<UserInfo> getUsers() {
		return users;
	}

	public void setUsers(Set<UserInfo> users) {
		this.users = users;
	}

	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "group_role", joinColumns = @JoinColumn(name = "groupName"), inverseJoinColumns = @JoinColumn(name = "roleId"))
	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	/**
	 * Recreates the set when a setter left it null, so adding never throws; a role already present
	 * is not added twice, since roles are equal by id.
	 */
	public void addRole(Role role) {
		if (roles == null) {
			roles = new HashSet<Role>();
		}
		roles.add(role);
	}

	public void removeRole(Role role) {
		if (roles != null) {
			roles.remove(role);
		}
	}

	@Override
	public int hashCode() {
		return groupName == null ? 0 : groupName.hashCode();
	}

	/**
	 * Groups are equal by name alone; two groups with null names count as equal, in step with
	 * hashCode, which gives 0 for a null name.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Group)) {
			return false;
		}
		Group other = (Group) obj;
		return groupName == null ? other.getGroupName() == null : groupName.equals(other.getGroupName());
	}

	@Override
	public String toString() {
		return "Group [groupName=" + groupName + ", version=" + version + "]";
	}
}
