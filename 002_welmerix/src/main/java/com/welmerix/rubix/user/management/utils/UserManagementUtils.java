/*
 * Static helpers for user management: a GMT timestamp, the configured custom policy object, a new
 * HTTP service per call, and the login type stored in the current session. The policy class is
 * named by UMProperties.CUSTOM_POLICY_CLASS and is instantiated once, when this class loads.
 */
package com.welmerix.rubix.user.management.utils;

import com.welmerix.rubix.user.management.UMProperties;
import com.welmerix.rubix.user.management.login.LoginType;
import com.welmerix.rubix.user.management.policy.ICustomUserMgmtPolicies;
import com.welmerix.rubix.user.management.service.HttpUMServiceImpl;
import com.welmerix.rubix.user.management.service.IHttpUMService;
import com.welmerix.rubix.user.shiro.WebDelegatingSubjectSerialized;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;

public class UserManagementUtils {

	private static SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private static ICustomUserMgmtPolicies customPolicies;
	
	static {
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
			// Any failure to load or instantiate the class is rethrown, including one that does
			// not implement ICustomUserMgmtPolicies. Thrown from a static initializer, it surfaces
			// as ExceptionInInitializerError.
			customPolicies = (ICustomUserMgmtPolicies) Class.forName(UMProperties.CUSTOM_POLICY_CLASS.getValue()).newInstance();
		} catch (Throwable e) {
			throw new IllegalArgumentException("Incorrect Custom Policy Class " + UMProperties.CUSTOM_POLICY_CLASS.getValue(), e);
		}  		
	}
	/**
	 * @return current GMT time as Timestamp
	 */
	public static Timestamp getGMTTimeStamp() {
		// SimpleDateFormat is not thread-safe, hence the lock on the shared instance.
		synchronized (dateFormatGmt) {
			// The GMT wall-clock text is parsed back in the JVM's default zone, so the Timestamp's
			// fields read as GMT time; the pattern drops milliseconds.
			return Timestamp.valueOf(dateFormatGmt.format(new Date()));
		}
	}

	public static ICustomUserMgmtPolicies getCustomUserMgmtPoliciesInstance() {
		return customPolicies;
	}

	public static IHttpUMService getIWebUMService() {
		return new HttpUMServiceImpl();
	}
	
	public static LoginType getLoginType(){
		// The cast sits outside the try, so a subject of another type throws ClassCastException
		// rather than IllegalStateException.
		WebDelegatingSubjectSerialized currentUser = (WebDelegatingSubjectSerialized) SecurityUtils.getSubject();
		Session currentSession = currentUser.getSession();
		String loginTypeString = (String) currentSession.getAttribute("loginType");
		try{
			// A missing attribute (null) and an unknown name both end in IllegalStateException.
			return LoginType.valueOf(loginTypeString);
		}catch (Exception e) {
			throw new IllegalStateException("UnSupported Login Type encountered!",e);
		}
	} 
	
}
