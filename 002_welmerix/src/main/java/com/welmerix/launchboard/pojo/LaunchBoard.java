/*
 * Maps a saved launch board to the launchboard table as a JPA entity, keeping its owner's user
 * name, a display name, a universal flag and the raw data bytes. Identity comes only from the
 * generated id, so equals and hashCode ignore every other field.
 */
package com.welmerix.launchboard.pojo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A launch board: the client's saved board data, either universal (shown to every user) or
 * belonging to one user.
 */
@Entity
@Table(name = "launchboard")
public class LaunchBoard implements Serializable {

	private static final long serialVersionUID = -1459733436658186474L;

	private Long id;
	private String userName;
	private String displayName;
	private boolean universal;
	private byte[] data;

	public LaunchBoard() {
	}

	public LaunchBoard(String userName, String displayName, boolean universal, byte[] data) {
		this.userName = userName;
		this.displayName = displayName;
		this.universal = universal;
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

	public boolean isUniversal() {
		return universal;
	}

	public void setUniversal(boolean universal) {
		this.universal = universal;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public int hashCode() {
		// Before the id is generated this returns 0, so a board's hash changes when it is first
		// saved.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LaunchBoard)) {
			return false;
		}
		// A board with a null id equals only itself; for example, two unsaved boards with the same
		// data are unequal.
		return id != null && id.equals(((LaunchBoard) obj).getId());
	}
}
