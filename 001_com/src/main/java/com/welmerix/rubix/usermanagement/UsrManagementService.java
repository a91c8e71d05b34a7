/*
 * A user management service built with the permission template bean that ConfigFactory provides,
 * looked up the same way as in DefaultUserRealm.
 */
package com.welmerix.rubix.usermanagement;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.user.management.service.UserManagementService;
import com.welmerix.rubix.user.permission.IPermissionTemplate;

public class UsrManagementService extends UserManagementService {
	
	public UsrManagementService() {
		super(ConfigFactory.getInstance().getBean(IPermissionTemplate.class));
	}
	
}
