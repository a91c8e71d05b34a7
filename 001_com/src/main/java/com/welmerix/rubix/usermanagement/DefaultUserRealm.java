/*
 * A Shiro user realm whose permission template is looked up once from ConfigFactory when the class
 * is initialized, and is shared by every instance through a static field.
 */
package com.welmerix.rubix.usermanagement;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.user.permission.IPermissionTemplate;
import com.welmerix.rubix.user.shiro.UserRealm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultUserRealm extends UserRealm{

	public static final Logger logger = LoggerFactory
			.getLogger(DefaultUserRealm.class);
	
	private static IPermissionTemplate template;
	
	static {
	// A failed lookup is logged and rethrown as IllegalStateException, so class initialization
	// fails and later uses of the class raise NoClassDefFoundError.
	try {
		template = ConfigFactory.getInstance().getBean(IPermissionTemplate.class);
	} 
	catch (Exception e) {
			logger.error("Error in initializing DefaultUserRelam" + e);
			throw new IllegalStateException(e);
	   }
	}
	
	@Override
	public IPermissionTemplate getPermissionTemplate() {
		return template;
	}

}
