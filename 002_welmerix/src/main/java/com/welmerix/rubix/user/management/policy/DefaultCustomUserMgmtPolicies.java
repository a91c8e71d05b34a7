/*
 * Enforces password policies around login and password change. After a successful password login
 * it rejects a user whose newest password is older than the configured expiry. Before a password
 * change it rejects a new password that fails the service's validity check or matches a recent
 * one. Both checks read UserHistory rows newest first through Hibernate, each inside its own
 * transaction on a distributed session. That transaction is committed on success and then passed
 * to SessionManager.rollbackIfStillOpen. preLogin returns null and postPasswordChange does
 * nothing, so only postLogin and prePasswordChange hold policy logic.
 */
package com.welmerix.rubix.user.management.policy;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.user.management.UMProperties;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.exceptions.HttpUMException;
import com.welmerix.rubix.user.management.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.user.management.exceptions.UserManagementException;
import com.welmerix.rubix.user.management.login.LoginType;
import com.welmerix.rubix.user.management.login.SessionManager;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.utils.UserManagementUtils;
import com.welmerix.rubix.user.management.vo.ChangePasswordRequest;
import com.welmerix.rubix.user.management.vo.LoginRequest;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.hibernate.Query;
import org.hibernate.Session;

public class DefaultCustomUserMgmtPolicies implements ICustomUserMgmtPolicies {

	/**
	 * Resolved once when the class loads and shared by all instances.
	 */
	private static UserManagementServiceF ums = UserManagementServiceF
			.getInstance();
	
	/**
	 * The case-insensitivity flag is read once at class load, so both queries keep the matching
	 * mode chosen then; the lower() form lets a differently cased name find the same history rows.
	 */
	private static final String getLatestPasswordCreationTimeQuery = 
			UMProperties.IS_CASE_INSENSETIVE.getBooleanValue()
            ? "select creationTimeStamp from UserHistory "
            		+ "where lower(userName) = lower(:userName) order by creationTimeStamp desc"
            : "select creationTimeStamp from UserHistory "
            		+ "where userName = :userName order by creationTimeStamp desc";
    /**
     * Returns stored passwords newest first; the caller limits how many rows are fetched.
     */
    private static final String getPasswordHistoryQuery = 
    		UMProperties.IS_CASE_INSENSETIVE.getBooleanValue()
            ? "select password from UserHistory "
            		+ "where lower(userName) = lower(:userName) order by creationTimeStamp desc"
            : "select password from UserHistory "
            		+ "where userName = :userName order by creationTimeStamp desc";

    /**
     * @return the session
     */
    private Session getSession() 
    {
        // Each call asks the distributed-context factory for a session; callers begin and end
        // their own transaction on it.
        return SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
    }
    
	@Override
	public Object preLogin(PolicyHookInput inputObj) {
		// Returning null means the data later handed to postLogin and finishLoginExecution is
		// null.
		return null;
	}

	@Override
	public void postLogin(PolicyHookInput inputObj, Object intermediateObj) {
		// Expiry is only checked after a successful login; a failed attempt leaves nothing to do.
		if(!inputObj.getStatus() || inputObj.getException() != null) {
			return;
		}
		
		LoginRequest loginRequest = (LoginRequest) inputObj.getRequest();
		// Only password logins are checked for expiry.
		if(UserManagementUtils.getLoginType() != LoginType.PASSWORD) {
			return;
		}
		String userName = loginRequest.getUserName();
		Session session = getSession();
		session.beginTransaction();
		try
		{
			Query query = session.createQuery(getLatestPasswordCreationTimeQuery);
           	query.setParameter("userName", userName);
           	// Only the newest history row is needed, since its creation time is when the current
           	// password was set.
           	query.setMaxResults(1);
           	List<Timestamp> list = query.list();
           	// A non-positive expiry setting disables the check, and a user with no history row is
           	// never treated as expired.
           	if(UMProperties.PASSWORD_EXPIRY_IN_DAYS.getIntValue() > 0 && list.size() != 0) {
           		UserInfo userInfo = ums.getUserByName(userName);
           		long lastLoginTime = userInfo.getLastLoginTimeStamp().getTime();
           		long passwordCreationTime = list.get(0).getTime();
           		Calendar passwordExpiryDate = Calendar.getInstance();
           		passwordExpiryDate.setTime(new Date(passwordCreationTime));
           		passwordExpiryDate.add(Calendar.DAY_OF_MONTH, UMProperties.PASSWORD_EXPIRY_IN_DAYS.getIntValue());
           		Calendar lastLoginDate = Calendar.getInstance();
           		lastLoginDate.setTime(new Date(lastLoginTime));
           		// Expiry is measured against the stored last login time, not the current clock.
           		// Example: a password created on day 0 with expiry 90 expires on day 90, so a
           		// stored last login on day 90 or later makes compareTo return 0 or less and the
           		// login is rejected.
           		if(passwordExpiryDate.compareTo(lastLoginDate) <= 0) {
           			// The error code carries the configured day count after the _#CNT_ marker.
           			throw new HttpUMException(RubixExceptionConstants.PASSWORD_EXPIRED.name() + "_#CNT_" + UMProperties.PASSWORD_EXPIRY_IN_DAYS.getValue());
           		}
           	}
           	
           	// Reached only when no policy exception was thrown; a throw skips the commit and
           	// leaves the transaction to the finally block.
           	session.getTransaction().commit();
		}
		finally
		{
			SessionManager.rollbackIfStillOpen(session);
		}
	}

	@Override
	public Object prePasswordChange(PolicyHookInput inputObj) {
		ChangePasswordRequest changePasswordRequest = (ChangePasswordRequest) inputObj.getRequest();
		org.apache.shiro.session.Session currentSession = SecurityUtils
				.getSubject().getSession();
		String firstTimePassChangeUserName = (String) currentSession
				.getAttribute("firstTimePassChangeForUser");
		String sessionUsername = (String) currentSession.getAttribute("login");
		// Same user resolution as changePassword: the logged-in name wins, otherwise the name
		// stored for a first-time password change.
		String userName = StringUtils.isNotBlank(sessionUsername)?sessionUsername:firstTimePassChangeUserName; 
		String password = changePasswordRequest.getEncryptedNewPassword();
		boolean isValidNewPassword = false;
		try {
			isValidNewPassword = UserManagementServiceF.getInstance()
					.isUpdatedPasswordValid(userName, password);
		} catch(UserManagementException e) {
			// The service's error code is carried over as the HTTP error code.
			throw new HttpUMException(e.getCode());
		}
		if (!isValidNewPassword) {
			throw new HttpUMException(
					RubixExceptionConstants.PASSWORD_RESET_FAILED.name());
		}
		
		Session session = getSession();
		session.beginTransaction();
		try
		{
			// A history count of zero or less turns off the reuse check.
			if(UMProperties.PASSWORD_HISTORY_COUNT.getIntValue() > 0) {
				Query query = session.createQuery(getPasswordHistoryQuery);
	           	query.setParameter("userName", userName);
	           	// Example: with a count of 3, only the three newest stored passwords are compared,
	           	// so the fourth-newest may be reused.
	           	query.setMaxResults(UMProperties.PASSWORD_HISTORY_COUNT.getIntValue());
	           	List<String> list = query.list();
	           	// Matching is exact string equality between the encrypted new password from the
	           	// request and each stored value.
	           	if(list.contains(password)) {
	           		throw new HttpUMException(RubixExceptionConstants.PASSWORD_HISTORY_MATCHED.name() + "_#CNT_" + UMProperties.PASSWORD_HISTORY_COUNT.getValue());
	           	}
			}
           	
           	session.getTransaction().commit();
		}
		finally
		{
			SessionManager.rollbackIfStillOpen(session);
		}
		
		return null;
	}

	/**
	 * No post-change policy applies by default.
	 */
	@Override
	public void postPasswordChange(PolicyHookInput inputObj,
			Object intermediateObj) {
		
	}
	
}
