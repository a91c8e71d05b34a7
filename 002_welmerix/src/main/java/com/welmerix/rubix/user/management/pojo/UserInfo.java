/*
 * Maps a user row with its login details and two owned many-to-many links; annotations on the
 * getters make Hibernate go through each getter and setter, and the version column guards
 * concurrent edits. Group and role sets load eagerly, so reading one user also reads its groups
 * and roles and, through their own eager sets, the users and groups linked to those.
 */
package com.welmerix.rubix.user.management.pojo;

import java.io.Serializable;
import java.sql.Timestamp;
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
 * A user of the server, keyed by user name. The password is kept as the MD5 hex digest
 * UserManagementServiceF makes. The user owns its links to groups and roles.
 */
@Entity
@Table(name = "userinfo")
public class UserInfo implements Serializable {

	private static final long serialVersionUID = -2514720306183592317L;

	private String userName;
	private String password;
	private String email;
	/**
	 * A user built with the no-argument constructor starts disabled until setEnabled(true) is
	 * called.
	 */
	private boolean enabled;
	private String timeZone;
	private String lastLoginHost;
	/**
	 * Both last-login fields start null; they change only through their setters, and nothing in
	 * this class updates them.
	 */
	private Timestamp lastLoginTimeStamp;
	private int version;
	private Set<Group> groups = new HashSet<Group>();
	private Set<Role> roles = new HashSet<Role>();

	public UserInfo() {
	}

	@Id
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getLastLoginHost() {
		return lastLoginHost;
	}

	public void setLastLoginHost(String lastLoginHost) {
		this.lastLoginHost = lastLoginHost;
	}

	public Timestamp getLastLoginTimeStamp() {
		return lastLoginTimeStamp;
	}

	public void setLastLoginTimeStamp(Timestamp lastLoginTimeStamp) {
		this.lastLoginTimeStamp = lastLoginTimeStamp;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Owning side of the user_group table: a link added or removed here, for example with
	 * addGroup, is what Hibernate writes, whereas Group.users only mirrors it.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "user_group", joinColumns = @JoinColumn(name = "userName"), inverseJoinColumns = @JoinColumn(name = "groupName"))
	public Set<Group> getGroups() {
		return groups;
	}

	public void setGroups(Set<Group> groups) {
		this.groups = groups;
	}

	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "user_role", joinColumns = @JoinColumn(name = "userName"), inverseJoinColumns = @JoinColumn(name = "roleId"))
	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	/**
	 * Recreates a set that a setter left null; adding a group already present changes nothing,
	 * since groups are equal by name.
	 */
	public void addGroup(Group group) {
		if (groups == null) {
			groups = new HashSet<Group>();
		}
		groups.add(group);
	}

	public void removeGroup(Group group) {
		if (groups != null) {
			groups.remove(group);
		}
	}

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
		return userName == null ? 0 : userName.hashCode();
	}

	/**
	 * Users are equal by name alone, null names matching each other, in step with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserInfo)) {
			return false;
		}
		UserInfo other = (UserInfo) obj;
		return userName == null ? other.getUserName() == null : userName.equals(other.getUserName());
	}

	/**
	 * Leaves out the password, the last-login fields and the linked sets.
	 */
	@Override
	public String toString() {
		return "UserInfo [userName=" + userName + ", email=" + email + ", enabled=" + enabled + ", timeZone=" + timeZone
				+ ", version=" + version + "]";
	}
}
