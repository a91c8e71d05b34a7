/*
 * Checks whether the current Shiro subject may perform an operation on a service type. A lazily
 * created singleton holds the permission template. isServicePermittedForUser and resolvePermission
 * both wrap the service type and operation in a ServicePermissionData keyed by
 * ServicePermission.class. Each then has the template build a permission for the subject's
 * principal. The former also asks the subject whether that permission is granted, and
 * validateUserAccess turns a false answer into a UserManagementException.
 */
package com.welmerix.rubix.user.management.utils;

import com.welmerix.rubix.user.management.exceptions.UserManagementException;
import com.welmerix.rubix.user.management.exceptions.UserManagementExceptionConstants;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.IPermissionData;
import com.welmerix.rubix.user.permission.IPermissionTemplate;
import com.welmerix.rubix.user.permission.impl.IServiceType;
import com.welmerix.rubix.user.permission.impl.ServiceOperationConstants;
import com.welmerix.rubix.user.permission.impl.ServicePermission;
import com.welmerix.rubix.user.permission.pojo.ServicePermissionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.hibernate.Session;

public class ServicePermissionUtil {

	private IPermissionTemplate template;

	private List<Integer> templatesApplicableForDimensionPermission;

	private int ordinalForDimensionPermissionParameter;

	private static volatile ServicePermissionUtil instance;

	/**
	 * Double-checked locking on the volatile field stores only the first call's template. Later
	 * calls return the same instance and ignore their argument, so the template is fixed by
	 * whichever caller runs first.
	 */
	public static ServicePermissionUtil getInstance(
			IPermissionTemplate permissionTemplate) {
		if (instance == null) {
			synchronized (ServicePermissionUtil.class) {
				if (instance == null) {
					ServicePermissionUtil created = new ServicePermissionUtil();
					// The template is assigned before publishing to the volatile field, so other
					// threads never see an instance without its template.
					created.template = permissionTemplate;
					instance = created;
				}
			}
		}
		return instance;
	}

	private ServicePermissionUtil() {

	}

	public boolean isUserPermitted(IPermission permission) {
		return SecurityUtils.getSubject().isPermitted(permission);
	}

	public boolean isServicePermittedForUser(IServiceType serviceType,
			ServiceOperationConstants operationValue) {

		Map<Class<? extends IPermission>, IPermissionData> permissionsmap = new HashMap<Class<? extends IPermission>, IPermissionData>();

		// The principal is cast to String, so a realm that stores any other principal type makes
		// this throw ClassCastException.
		String username = (String) SecurityUtils.getSubject().getPrincipal();

		permissionsmap.put(ServicePermission.class, createServicePermissionData(
				serviceType.getValue(), operationValue.getValue()));

		IPermission permission = template.buildPermissionForValidation(
				username, permissionsmap);

		return isUserPermitted(permission);
	}

	/**
	 * Builds the same permission as isServicePermittedForUser from raw values, but returns it
	 * without asking the subject whether it is granted.
	 */
	public IPermission resolvePermission(String serviceType, int operationValue) {

		Map<Class<? extends IPermission>, IPermissionData> permissionsmap = new HashMap<Class<? extends IPermission>, IPermissionData>();

		String username = (String) SecurityUtils.getSubject().getPrincipal();

		permissionsmap.put(ServicePermission.class,
				createServicePermissionData(serviceType, operationValue));

		IPermission permission = template.buildPermissionForValidation(
				username, permissionsmap);

		return permission;

	}

	public void validateUserAccess(IServiceType serviceType,
			ServiceOperationConstants operationValue) {
		if (!isServicePermittedForUser(serviceType, operationValue)) {
			// The exception message is the enum constant's name, USER_NOT_AUTHORIZED.
			throw new UserManagementException(
					UserManagementExceptionConstants.USER_NOT_AUTHORIZED.name());
		}
	}

	/**
	 * Builds a {@link ServicePermissionData} for the given service type id and
	 * operation value, with -1 as its permission id.
	 * 
	 * @param serviceTypeId
	 * @param operationValue
	 * @return {@link ServicePermissionData}
	 */
	public ServicePermissionData createServicePermissionData(
			String serviceTypeId, int operationValue) {
		ServicePermissionData permissionData = new ServicePermissionData(-1,
				serviceTypeId, operationValue);
		return permissionData;
	}

	private void rollbackIfStillOpen(Session session) {
		// Rolls back only when the session is still open and its transaction was not committed, so
		// a closed or committed session is left untouched.
		if (session.isOpen() && !session.getTransaction().wasCommitted())
			session.getTransaction().rollback();
	}
}
