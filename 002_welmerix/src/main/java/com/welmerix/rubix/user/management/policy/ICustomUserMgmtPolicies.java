/*
 * Declares pre and post policy hooks for login and password change; a pre hook's result can be
 * passed to its post hook.
 */
package com.welmerix.rubix.user.management.policy;

public interface ICustomUserMgmtPolicies {

	Object preLogin(PolicyHookInput inputObj);
	void postLogin(PolicyHookInput inputObj, Object intermediateObj);
	Object prePasswordChange(PolicyHookInput inputObj);
	void postPasswordChange(PolicyHookInput inputObj, Object intermediateObj);
	
}
