package com.welmerix.rubix.user.shiro;

/**
 * Interface which defines the functions to be implemented by Rubix Realm classes
 *
 */
public interface IUserRealm {

	public void clearAllCache();
	
}
