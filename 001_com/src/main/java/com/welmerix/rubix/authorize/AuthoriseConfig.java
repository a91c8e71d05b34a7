/*
 * Resolves the current user from the login name that HttpUtils reports and hands out the
 * permission template fixed at construction. getUser looks the user up by getUserName, so a
 * missing login makes both methods throw a RubixException named SESSION_EXPIRED.
 */
package com.welmerix.rubix.authorize;

import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.user.permission.IPermissionTemplate;

import rubix.exception.RubixException;

public class AuthoriseConfig implements IAuthoriseConfig {

	private IPermissionTemplate iTemplate;

	public AuthoriseConfig(IPermissionTemplate iTemplate) {
		this.iTemplate = iTemplate;
	}

	@Override
	public IPermissionTemplate getPermissionTemplate() {
		return iTemplate;
	}

	@Override
	public UserInfo getUser() {
		return UserManagementServiceF.getInstance()
				.getUserByName(getUserName());
	}

	@Override
	public String getUserName() {
		String userName = HttpUtils.getLoginInfo();
		if(userName == null){
			throw new RubixException(RubixExceptionConstants.SESSION_EXPIRED.name());
		}
		return userName;		
	}
}
