/*
 * Supplies the permission template and the current user's name and info used for authorisation.
 */
package com.welmerix.rubix.authorize;

import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.permission.IPermissionTemplate;

public interface IAuthoriseConfig {

	IPermissionTemplate getPermissionTemplate();

	UserInfo getUser();

	String getUserName();
}
