/*
 * Stores the set of module names granted to a role as a JPA entity keyed by role id and kept in
 * the second-level cache. The names are held as an element collection in the role_modules table,
 * joined on role_id. User ids do not apply: the getter returns null and the setter does nothing,
 * so only the role paths of PermissionService give it an identity.
 */
package com.welmerix.rubix.user.permission.pojo;

import com.welmerix.rubix.user.permission.IPermissionData;

import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage=CacheConcurrencyStrategy.TRANSACTIONAL)
public class ModulePermissionData implements IPermissionData {
	
	private int roleId;
	private Set<String> modules;
	
	public ModulePermissionData() {}
	
	public ModulePermissionData(Set<String> modules) {
		this.modules = modules;
	}
	
	/**
	 * Eager fetch loads the strings together with the entity, so they can be read after the
	 * session has closed without lazy loading.
	 */
	@ElementCollection(fetch=FetchType.EAGER)
	@CollectionTable(name="role_modules", joinColumns = @JoinColumn(name="role_id"))
	@Column(name="modules")
	public Set<String> getModules() {
		return modules;
	}

	public void setModules(Set<String> modules) {
		this.modules = modules;
	}

	@Override
	@Id
	public int getRoleId() {
		return roleId;
	}

	@Override
	@Transient
	public String getUserId() {
		return null;
	}

	@Override
	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	@Override
	public void setUserId(String userId) {
		// NOOP
	}

	@Override
	public String toString() {
		return new StringBuilder("ModulePermissionData [modules=").append(modules)
				   .append(", roleId=").append(roleId).append("]").toString();
	}
}
