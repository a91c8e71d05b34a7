/*
 * Fronts user, group, role and publication management by forwarding most calls to an IUMService
 * taken from UMServiceFactory, adding a few rules of its own. Passwords given to createUser and
 * modifyUser are replaced by their MD5 hex digest before forwarding, and authenticate compares a
 * digest of the supplied password with the stored value. The single-field helpers for password,
 * last login and time zone each fetch the user by name, set the field and write the whole record
 * back through modifyUser with null change lists. Failures are reported as UserManagementException
 * with a constant's name as the code.
 */
package com.welmerix.rubix.user.management;

import com.welmerix.rubix.user.management.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.user.management.exceptions.UserManagementException;
import com.welmerix.rubix.user.management.exceptions.UserManagementExceptionConstants;
import com.welmerix.rubix.user.management.pojo.Group;
import com.welmerix.rubix.user.management.pojo.Publication;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.ui.GroupInfoVO;
import com.welmerix.rubix.user.management.ui.UserInfoVO;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserManagementServiceF {

	/**
	 * The service is fetched from the factory when each instance is built, so an instance keeps
	 * whatever the factory returned at that moment.
	 */
	private IUMService umService = UMServiceFactory.getInstance();
	
	/**
	 * Each call builds a new instance rather than returning a shared one; an instance holds no
	 * state besides the service reference.
	 */
	public static UserManagementServiceF getInstance() {
		return new UserManagementServiceF();
	}
	private UserManagementServiceF() {}
	
	public Group createGroup(Group groupInfo) {
		return umService.createGroup(groupInfo);
	}
	
	public UserInfo createUser(UserInfo userInfo) {
		UserInfo user = null;
		// A lookup that throws UserManagementException is treated as "no such user", so creation
		// goes ahead; only a found user blocks it.
		try {
			user = getUserByName(userInfo.getUserName());
		} catch(UserManagementException e) {
			// user not found
		}
		if (user == null) {
			// The caller's object is changed in place, so its password field holds the digest
			// after this call.
			userInfo.setPassword(getEncryptedValue(userInfo.getPassword()));
			return umService.createUser(userInfo);
		}
		// Reached only when a user with the same name was found; the exception carries the
		// rejected input for display.
		throw new UserManagementException(UserManagementExceptionConstants.USER_EXISTS.name(), 
				new UserInfoVO(userInfo));
	}
	
	public void deleteGroup(Group groupInfo) {
		umService.deleteGroup(groupInfo);
	}
	
	public void deleteUser(UserInfo userInfo) {
		umService.deleteUser(userInfo);
	}

	public List<Role> getRoles(List<Integer> roleIds) {
		return umService.getRoles(roleIds);
	}
	
	public Role getRole(Integer roleId) {
		return umService.getRole(roleId);
	}
	
	public List<Group> getGroups(List<String> groupNames) {
		return umService.getGroups(groupNames);
	}
	
	public List<UserInfo> getUsersByGroup(List<String> groupNames) {
		return umService.getUsersByGroup(groupNames);
	}
	
	public List<UserInfo> getUsersByName(List<String> userNames) {
		return umService.getUsersByName(userNames);
	}
	
	public UserInfo getUserByName(String userNames) {
		// Takes the first match of a one-name lookup; an empty result list makes get(0) throw
		// rather than return null.
		return umService.getUsersByName(Collections.singletonList(userNames)).get(0);
	}
	
	public Group modifyGroup(Group groupInfo, List<UserInfo> addUsers, List<UserInfo> deleteUser) {
		return umService.modifyGroup(groupInfo, addUsers, deleteUser);
	}
	
	public UserInfo modifyUser(UserInfo userInfo, List<Group> addGroups, List<Group> deleteGroups, List<Role> addRoles, List<Role> deleteRoles) {
		// A null password is forwarded untouched and only a supplied one is digested; the last
		// argument is false here, while changePassword passes true.
		if (userInfo.getPassword() != null) {
			userInfo.setPassword(getEncryptedValue(userInfo.getPassword()));
		}
		return umService.modifyUser(userInfo, addGroups, deleteGroups, addRoles, deleteRoles, false);
	}
	
	public void changePassword(String userName, String newPassword) {
		UserInfo userInfo = getUserByName(userName);
		// The new password is set exactly as given, with no digest taken here.
		userInfo.setPassword(newPassword);
		umService.modifyUser(userInfo, null, null, null, null, true);
	}
	
	public void changeLastLoginDetails(String userName,
			String lastLoginHost, Timestamp lastLoginTimeStamp) {
		UserInfo userInfo = getUserByName(userName);
		userInfo.setLastLoginHost(lastLoginHost);
		userInfo.setLastLoginTimeStamp(lastLoginTimeStamp);
		// Null lists mean no group or role changes are requested; the fetched record is written
		// back with the two login fields updated.
		umService.modifyUser(userInfo, null, null, null, null, false);
	}
	
	public void changeTimezone(String userName, String newTimeZone) {
		UserInfo user = getUserByName(userName);
		user.setTimeZone(newTimeZone);
		umService.modifyUser(user, null, null, null, null, false);
	}
	
	public void authenticate(String user, String password) {
		try {
			UserInfo userInfo = getUserByName(user);
			// A disabled user and a wrong password fail alike; the bare Exception only jumps to
			// the catch block.
			if (!userInfo.isEnabled() || !userInfo.getPassword().equals(getEncryptedValue(password))) {
				throw new Exception();
			}
		} catch (Exception e) {
			UserInfoVO userInfo = new UserInfoVO();
			userInfo.setUserName(user);
			throw new UserManagementException(UserManagementExceptionConstants.AUTHENTICATION_FAILED.name(), userInfo);
		}
	}
	
	public void authorize(String user, String group) {
		try {
			UserInfo userInfo = getUserByName(user);
			Group groupInfo = getGroups(Collections.singletonList(group)).get(0);
			// Membership is tested with contains, so the result depends on how Group defines
			// equality.
			if (!userInfo.isEnabled() || !userInfo.getGroups().contains(groupInfo)) {
				throw new UserManagementException(UserManagementExceptionConstants.USER_NOT_AUTHORIZED.name(),
				new UserInfoVO(userInfo), 
				new GroupInfoVO(groupInfo));
			}
		} catch (UserManagementException e) {
			throw e;
		} catch (Exception e) {
			throw new UserManagementException(UserManagementExceptionConstants.AUTHORIZATION_FAILED.name());
		}
	}
	
	public static String getEncryptedValue(String original) {
        MessageDigest digest;
        try {
            // Every Java platform is required to provide MD5, so this checked exception is wrapped
            // as unchecked rather than declared.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] messageDigest = digest.digest(original.getBytes());
        StringBuilder hexString = new StringBuilder();

        for (int i = 0; i < messageDigest.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255: byte -1 appends "ff", while
            // byte 10 appends the single character "a".
            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
        }

        return hexString.toString();
    }

	public Publication getPublication(int reportId) {
		return umService.getPublication(reportId);
	}

	public List<Publication> getPublications(String userName) {
		return umService.getPublications(userName);
	}

	public Publication modifyPublication(Publication publication) {
		return umService.modifyPublication(publication);
	}

	public List<Publication> publishReports(List<Publication> publications) {
		return umService.publishReports(publications);
	}

	public Role createRole(Role role) {
		return umService.createRole(role);
	}

	public void deleteRole(Role role) {
		umService.deleteRole(role);
	}

	public Role modifyRole(Role role, List<UserInfo> addUsers, List<UserInfo> deleteUsers, List<Group> addGroups, List<Group> deleteGroups) {
		return umService.modifyRole(role, addUsers, deleteUsers, addGroups, deleteGroups);
	}
	
	public boolean isPasswordSystemGenerated(String userName, String password) {
		// Blank input (null, empty or whitespace only) returns false without asking the service.
		if(StringUtils.isBlank(password)){
			return false;
		}
		return umService.isPasswordSystemGenerated(userName, password);
	}
	
	public boolean isUpdatedPasswordValid(String userName, String password) {
		// Either returns true or throws SAME_OLD_AND_NEW_PASSWORD; it never returns false.
		if(!umService.ifNewAndOldPasswordAreDifferent(userName, password)){
			throw new UserManagementException(RubixExceptionConstants.SAME_OLD_AND_NEW_PASSWORD.name());
		}else{
			return true;
		}
	}
}
