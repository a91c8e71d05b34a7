/*
 * Maps one row of the password history; each row gets a generated id, and the two-argument
 * constructor stamps it with the current GMT time from UserManagementUtils, while the no-argument
 * one, used when Hibernate loads a row, leaves the fields to the setters.
 */
package com.welmerix.rubix.user.management.pojo;

import com.welmerix.rubix.user.management.utils.UserManagementUtils;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One password a user was given, with the time it was set (GMT, as last-login times are kept).
 * The password policies read the newest rows.
 */
@Entity
@Table(name = "userhistory")
public class UserHistory implements Serializable {

	private static final long serialVersionUID = 5863187225216694851L;

	private Long id;
	private String userName;
	private String password;
	private Timestamp creationTimeStamp;

	public UserHistory() {
	}

	public UserHistory(String userName, String password) {
		this.userName = userName;
		this.password = password;
		this.creationTimeStamp = UserManagementUtils.getGMTTimeStamp();
	}

	/**
	 * No version column here: rows carry no optimistic lock, unlike UserInfo.
	 */
	@Id
	@GeneratedValue
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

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

	public Timestamp getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Timestamp creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Rows are equal only by a shared non-null id; two unsaved rows for the same user and password
	 * are still distinct.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserHistory)) {
			return false;
		}
		return id != null && id.equals(((UserHistory) obj).getId());
	}
}
