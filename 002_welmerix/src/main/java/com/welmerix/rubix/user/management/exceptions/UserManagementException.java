package com.welmerix.rubix.user.management.exceptions;

import com.welmerix.rubix.user.management.ui.GroupInfoVO;
import com.welmerix.rubix.user.management.ui.RoleVO;
import com.welmerix.rubix.user.management.ui.UserInfoVO;

import rubix.exception.RubixException;

/**
 * Exceptions due to user management that has to be rendered on the UI.
 *
 */
public class UserManagementException extends RubixException {
	
	
	private UserInfoVO userInfo;
	private GroupInfoVO groupInfo;
	private RoleVO roleInfo;

	/**
	 * This code is a string constant and supposed to be displayed on UI.
	 * @param code string code
	 */
	public UserManagementException(String code)
	{
		super(code);
	}
	
	/**
	 * This code is a string constant and supposed to be displayed on UI.
	 * @param code string code
	 * @param cause Throwable
	 */
	public UserManagementException(String code, Throwable cause) {
		super(code, cause);
	}
	
	/**
	 * This code is a string constant and supposed to be displayed on UI.
	 * @param code string code
	 */
	public UserManagementException(String code, String message) {
		super(code, message);
	}
	
	/**
	 * This code is a string constant and supposed to be displayed on UI.
	 * @param code string code
	 */
	public UserManagementException(String code, String message, Throwable cause) {
		super(code, message, cause);
	}
	
	/**
	 * This code is a string constant and supposed to be displayed on UI.
	 * @param code string code
	 */
	public UserManagementException(String code, UserInfoVO userInfo) {
		super(code);
		this.userInfo = userInfo;
	}
	
	/**
	 * This code is a string constant and supposed to be displayed on UI.
	 * @param code string code
	 */
	public UserManagementException(String code, GroupInfoVO groupInfo) {
		super(code);
		this.groupInfo = groupInfo;
	}
	
	/**
	 * This code is a string constant and supposed to be displayed on UI.
	 * @param code string code
	 */
	public UserManagementException(String code, RoleVO roleInfo) {
		super(code);
		this.roleInfo = roleInfo;
	}
	
	/**
	 * This code is a string constant and supposed to be displayed on UI.
	 * @param code string code
	 */
	public UserManagementException(String code, UserInfoVO userInfo,
			GroupInfoVO groupInfo) {
		super(code);
		this.userInfo = userInfo;
		this.groupInfo = groupInfo;
	}

	public UserInfoVO getUserInfo() {
		return userInfo;
	}
	
	public GroupInfoVO getGroupInfo() {
		return groupInfo;
	}
	
	
}
