package com.welmerix.rubix.user.management.pojo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The single row (id 0) that InitDatabase locks so that only one server updates the schema at a
 * time.
 */
@Entity
@Table(name = "dblock")
public class DbLock implements Serializable {

	private static final long serialVersionUID = -3270349958226128227L;

	private int id;

	public DbLock() {
	}

	@Id
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || (obj instanceof DbLock && id == ((DbLock) obj).getId());
	}
}
