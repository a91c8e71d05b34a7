/*
 * Maps one revision_history row: the solution name, the cluster id and the two previous script
 * versions recorded at a schema update, each stored as text. The four-argument constructor fills
 * those fields and leaves the id to the database and the version to Hibernate; the no-argument one
 * is for Hibernate when loading.
 */
package com.welmerix.rubix.user.management.pojo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * One row per schema update: the UM and solution script versions reached by a cluster of a
 * solution. InitDatabase creates its table itself.
 */
@Entity
@Table(name = "revision_history")
public class UserManagementRevisionHistory implements Serializable {

	private static final long serialVersionUID = 1726465187431373862L;

	private Long id;
	private String solutionName;
	private String rubixClusterId;
	/**
	 * Held as strings, so any ordering between versions is up to the code that reads them.
	 */
	private String umVersionPreviousVersion;
	private String solutionPreviousVersion;
	private int version;

	public UserManagementRevisionHistory() {
	}

	public UserManagementRevisionHistory(String solutionName, String rubixClusterId, String umVersionPreviousVersion,
			String solutionPreviousVersion) {
		this.solutionName = solutionName;
		this.rubixClusterId = rubixClusterId;
		this.umVersionPreviousVersion = umVersionPreviousVersion;
		this.solutionPreviousVersion = solutionPreviousVersion;
	}

	@Id
	@GeneratedValue
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getRubixClusterId() {
		return rubixClusterId;
	}

	public void setRubixClusterId(String rubixClusterId) {
		this.rubixClusterId = rubixClusterId;
	}

	public String getUmVersionPreviousVersion() {
		return umVersionPreviousVersion;
	}

	public void setUmVersionPreviousVersion(String umVersionPreviousVersion) {
		this.umVersionPreviousVersion = umVersionPreviousVersion;
	}

	public String getSolutionPreviousVersion() {
		return solutionPreviousVersion;
	}

	public void setSolutionPreviousVersion(String solutionPreviousVersion) {
		this.solutionPreviousVersion = solutionPreviousVersion;
	}

	/**
	 * Optimistic-lock counter, separate from the script version fields above; Hibernate raises it
	 * on each update.
	 */
	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Equality is by generated id only, so a row built but not yet saved equals only itself.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserManagementRevisionHistory)) {
			return false;
		}
		return id != null && id.equals(((UserManagementRevisionHistory) obj).getId());
	}
}
