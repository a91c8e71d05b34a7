/*
 * Applies permission changes and reads for users and roles, with an IPermissionTemplate chosen by
 * permission name doing the work. Each write path builds an IPermission for the named type and
 * uses that type's converter to turn the incoming field value into IPermissionData. It then stamps
 * the user or role id, saves or deletes, and calls
 * UserManagementUtility.onUserConfigurationChange. Read paths run the other way, loading each
 * named permission for an actor and converting its data into a PermissionVO. The update methods
 * are synchronized on this service; the delete methods and the bulk role update are not.
 */
package com.welmerix.rubix.user.permission.service;

import com.welmerix.rubix.user.management.ui.UserManagementUtility;
import com.welmerix.rubix.user.permission.ActorType;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.IPermissionData;
import com.welmerix.rubix.user.permission.IPermissionTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionService {

	private static Logger logger = LoggerFactory
			.getLogger(PermissionService.class);

	/**
	 * Supplies permission instances, converters and the permission names for each actor type; set
	 * once by the constructor.
	 */
	private IPermissionTemplate permissionTemplate = null;

	public PermissionService(IPermissionTemplate permissionTemplate) {
		this.permissionTemplate = permissionTemplate;
	}

	/**
	 * The value is converted once, and the same data object is reused for every user, with only
	 * its user id changed before each call. Removals run before additions, so a user listed in
	 * both arrays ends with the permission saved.
	 */
	synchronized public void updateUserPermissionBulk(UserPermissionBulkVO vo) {
		IPermission p = permissionTemplate.buildPermissionForType(vo
				.getPermission().getPermissionName());
		IPermissionData data = (IPermissionData) permissionTemplate
				.getConvertor(vo.getPermission().getPermissionName())
				.convertFrom(vo.getPermission().getFieldValues().getFieldValue());
		for (String user : vo.getRemovedUsers()) {
			data.setUserId(user);
			p.deletePermission(data);
		}
		for (String user : vo.getAddedUsers()) {
			data.setUserId(user);
			p.save(data);
		}
		UserManagementUtility.onUserConfigurationChange();
	}

	public void deleteUserPermission(String user, PermissionVO permission) {
		IPermission p = permissionTemplate.buildPermissionForType(permission
				.getPermissionName());
		IPermissionData data = (IPermissionData) permissionTemplate
				.getConvertor(permission.getPermissionName()).convertFrom(
						permission.getFieldValues().getFieldValue());
		data.setUserId(user);
		p.deletePermission(data);
		UserManagementUtility.onUserConfigurationChange();
	}

	/**
	 * setRoleId runs after conversion because the converters leave the role id unset. For service
	 * permissions it also copies the id into each operation.
	 */
	public void deleteRolePermission(int roleId, PermissionVO permission) {

		IPermission p = permissionTemplate.buildPermissionForType(permission
				.getPermissionName());
		IPermissionData data = (IPermissionData) permissionTemplate
				.getConvertor(permission.getPermissionName()).convertFrom(
						permission.getFieldValues().getFieldValue());
		data.setRoleId(roleId);
		p.deletePermission(data);
		UserManagementUtility.onUserConfigurationChange();
	}

	synchronized public void updateUserPermission(String user, PermissionVO permission) {

		IPermission p = permissionTemplate.buildPermissionForType(permission
				.getPermissionName());
		IPermissionData data = (IPermissionData) permissionTemplate
				.getConvertor(permission.getPermissionName()).convertFrom(
						permission.getFieldValues().getFieldValue());
		data.setUserId(user);
		p.save(data);
		UserManagementUtility.onUserConfigurationChange();
	}

	/**
	 * Each item goes through updateRolePermission, which takes this service's lock per item rather
	 * than for the whole list, so other updates can run between items.
	 */
	public void updateRolePermissionBulk(int roleId,
			List<PermissionVO> permissions) {

		for (PermissionVO permissionVO : permissions) {
			updateRolePermission(roleId, permissionVO);
		}
		UserManagementUtility.onUserConfigurationChange();
	}

	synchronized public void updateRolePermission(int roleId, PermissionVO permission) {

		IPermission p = permissionTemplate.buildPermissionForType(permission
				.getPermissionName());
		IPermissionData data = (IPermissionData) permissionTemplate
				.getConvertor(permission.getPermissionName()).convertFrom(
						permission.getFieldValues().getFieldValue());
		data.setRoleId(roleId);
		p.save(data);
		UserManagementUtility.onUserConfigurationChange();
	}

	/**
	 * Reads every permission name registered for the ROLE actor type, copying the set into a list
	 * for the two-argument overload.
	 */
	public List<PermissionVO> getRolePermission(int roleId) {
		Set<String> permissions = permissionTemplate.getPermissionForActorType(ActorType.ROLE);
		return getRolePermission(roleId, new ArrayList<String>(permissions));

	}
	
	public List<PermissionVO> getRolePermission(int roleId,
			List<String> permissions) {
		logger.debug("getRolePermission : Request {} ,  {} ", roleId,
				permissions);
		List<PermissionVO> permissionList = new ArrayList<PermissionVO>();
		for (String permissionString : permissions) {
			// Builds the IPermission for this role and the class registered under the name, then
			// converts its stored data back to the remote form. Where the converter handles null,
			// as the dimension and module converters do, a role with nothing stored gets an empty
			// value.
			IPermission p = permissionTemplate.buildPermissionForType(roleId,
					permissionTemplate
							.getPermissionClassByName(permissionString));
			Object data = permissionTemplate.getConvertor(permissionString)
					.convertTo(p.getPermissionData());
			PermissionVO vo = new PermissionVO();
			vo.setPermissionName(permissionString);
			FieldValueVO fvo = new FieldValueVO();
			fvo.setFieldValue(data);
			vo.setFieldValues(fvo);

			permissionList.add(vo);
		}
		logger.debug("getRolePermission : Returned Permissions List {}", permissionList);
		return permissionList;

	}

	public boolean isCurrentUserPermitted(String request) {
		return false;
	}

	/**
	 * Same steps as getRolePermission but for a user name: one PermissionVO per requested name, in
	 * request order, each wrapping the converter's output in a FieldValueVO.
	 */
	public List<PermissionVO> getPermissionForUser(String userName,
			List<String> permissions) {
		List<PermissionVO> permissionList = new ArrayList<PermissionVO>();
		for (String permissionString : permissions) {
			IPermission p = permissionTemplate.buildPermissionForType(userName,
					permissionTemplate
							.getPermissionClassByName(permissionString));
			Object data = permissionTemplate.getConvertor(permissionString)
					.convertTo(p.getPermissionData());
			PermissionVO vo = new PermissionVO();
			vo.setPermissionName(permissionString);
			FieldValueVO fvo = new FieldValueVO();
			fvo.setFieldValue(data);
			vo.setFieldValues(fvo);
			permissionList.add(vo);
		}
		return permissionList;
	}
	
	public List<PermissionVO> getPermissionForUser(String userName) {
		Set<String> permissions = permissionTemplate.getPermissionForActorType(ActorType.USER);
		return getPermissionForUser(userName, new ArrayList<String>(permissions));
	}

}
