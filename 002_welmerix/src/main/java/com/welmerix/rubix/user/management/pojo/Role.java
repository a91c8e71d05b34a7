/*
 * Maps a role with a database-generated id and a required, unique name; its user and group sets
 * are the inverse ends of UserInfo.roles and Group.roles, so changes made only here are not
 * written to user_role or group_role.
 */
package com.welmerix.rubix.user.management.pojo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * A role with a generated id and a unique name. Users and groups own their links to it.
 */
@Entity
@Table(name = "roleinfo")
public class Role implements Serializable {

	private static final long serialVersionUID = -6206526203981374581L;

	private Integer id;
	private String roleName;
	private int version;
	private Set<UserInfo> users = new HashSet<UserInfo>();
	private Set<Group> groups = new HashSet<Group>();

	public Role() {
	}

	/**
	 * Null until Hibernate saves the role and assigns the next generated value.
	 */
	@Id
	@GeneratedValue
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Saving a second role with the same name, or one with no name, fails at the database.
	 */
	@Column(unique = true, nullable = false)
	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@ManyToMany(mappedBy = "roles", fetch = FetchType.EAGER)
	public Set<UserInfo> getUsers() {
		return users;
	}

	public void setUsers(Set<UserInfo> users) {
		this.users = users;
	}

	@ManyToMany(mappedBy = "roles", fetch = FetchType.EAGER)
	public Set<Group> getGroups() {
		return groups;
	}

	public void setGroups(Set<Group> groups) {
		this.groups = groups;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Roles are equal only when both carry the same non-null id: an unsaved role equals nothing
	 * but itself, and its hash is 0 until the id is set.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Role)) {
			return false;
		}
		Role other = (Role) obj;
		return id != null && id.equals(other.getId());
	}

	@Override
	public String toString() {
		return "Role [id=" + id + ", roleName=" + roleName + ", version=" + version + "]";
	}
}
