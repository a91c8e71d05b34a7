/*
 * Returns a new DBUMService on every call, with nothing cached or shared.
 */
package com.welmerix.rubix.user.management;

public class UMServiceFactory {
	
	public static IUMService getInstance() {
		return new DBUMService();
	}

}
