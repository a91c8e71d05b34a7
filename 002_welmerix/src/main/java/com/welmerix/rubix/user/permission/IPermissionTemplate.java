/*
 * Contract for a factory that assembles permissions from a template, which is a set of sets of
 * permission classes. It also maps permission names to classes, configuration maps, data
 * converters and actor types. Builders come in user-based, role-based, name-based and validation
 * forms.
 */
package com.welmerix.rubix.user.permission;

import java.util.Map;
import java.util.Set;

public interface IPermissionTemplate {

	public Set<Set<Class<? extends IPermission>>> getTemplate();

	public IPermission buildPermission(String userId);

	public <T extends IPermission> T buildPermissionForType(String userId, Class<T> clazz);

	public IPermission buildPermissionForValidation(String userId, Map<Class<? extends IPermission>, IPermissionData> data);

	public <T extends IPermission> T buildPermissionForType(int roleID, Class<T> clazz);

	public IPermission buildPermissionForType(String permissionType);

	public Map<Class<? extends IPermission>, Map> getPermissonConfiguration();

	public Class<? extends IPermission> getPermissionClassByName(String name);

	public <T extends IPermissionData, F> IConverter<T, F> getConvertor(String name);

	public Set<String> getPermissionForActorType(ActorType t);
}
