/*
 * Maps a user's saved flow to the userflow table as a JPA entity, keeping the user name, a display
 * name and the raw data bytes. Equality and hashing rest on the generated id alone.
 */
package com.welmerix.launchboard.pojo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user's saved flow data.
 */
@Entity
@Table(name = "userflow")
public class UserFlow implements Serializable {

	private static final long serialVersionUID = 7409113260834185140L;

	private Long id;
	private String userName;
	private String displayName;
	private byte[] data;

	public UserFlow() {
	}

	public UserFlow(String userName, String displayName, byte[] data) {
		this.userName = userName;
		this.displayName = displayName;
		this.data = data;
	}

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

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public int hashCode() {
		// Returns 0 until the id is generated, so the hash changes on first save.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserFlow)) {
			return false;
		}
		// A null id makes the flow equal only to itself.
		return id != null && id.equals(((UserFlow) obj).getId());
	}
}
