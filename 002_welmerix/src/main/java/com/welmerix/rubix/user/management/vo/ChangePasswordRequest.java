/*
 * Request body for changing a password. Each setter rejects a blank value and stores the result of
 * UserManagementServiceF.getEncryptedValue, so both getter pairs return the encrypted form and the
 * plain text is not kept. toString masks both fields by default.
 */
package com.welmerix.rubix.user.management.vo;

import com.welmerix.rubix.user.management.UserManagementServiceF;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class ChangePasswordRequest implements Serializable, IHttpUMRequest {

	private static final long serialVersionUID = 3976589394430642179L;
	
	private String currentPassword;
	
	private String newPassword;

	public ChangePasswordRequest(){/*NOOP */}
	
	/**
	 * The setters already reject blank input, so this catches fields that were never set, for
	 * example when only the no-arg constructor ran.
	 */
	public void validate() {
		if (StringUtils.isBlank(currentPassword)) {
			throw new IllegalArgumentException("currentPassword cannot be blank!");
		}
		if (StringUtils.isBlank(newPassword)) {
			throw new IllegalArgumentException("newPassword cannot be blank!");
		}
	}
	
	public String getEncryptedCurrentPassword() {
		return currentPassword;
	}

	/**
	 * Returns the encrypted value, not the text passed to the setter.
	 */
	public String getCurrentPassword() {
		return getEncryptedCurrentPassword();
	}

	public void setCurrentPassword(String currentPassword) {
		if (StringUtils.isBlank(currentPassword)) {
			throw new IllegalArgumentException("currentPassword cannot be blank!");
		}
		this.currentPassword = UserManagementServiceF.getEncryptedValue(currentPassword);
	}

	public String getEncryptedNewPassword() {
		return newPassword;
	}

	public String getNewPassword() {
		return getEncryptedNewPassword();
	}

	public void setNewPassword(String newPassword) {
		if (StringUtils.isBlank(newPassword)) {
			throw new IllegalArgumentException("newPassword cannot be blank!");
		}
		this.newPassword = UserManagementServiceF.getEncryptedValue(newPassword);
	}

	/**
	 * With true both values print as asterisks; with false the encrypted values appear.
	 */
	public String toString(boolean obfuscate) {
		return new StringBuilder("ChangePasswordRequest [currentPassword=")
				.append(obfuscate ? "******" : currentPassword)
				.append(", newPassword=")
				.append(obfuscate ? "******" : newPassword)
				.append("]")
				.toString();
	}

	@Override
	public String toString() {
		// Defaults to masking, so logging the object does not print the values.
		return this.toString(true);
	}

}
