package com.welmerix.rubix.user.shiro;

import org.apache.shiro.web.env.IniWebEnvironment;
import org.apache.shiro.web.filter.mgt.FilterChainResolver;
import org.apache.shiro.web.mgt.WebSecurityManager;

/**
 * This class is extended to support a static security manager which is shared by every environment created from it.
 * 
 *
 */
public class StaticSecurityManagerIniWebEnvironment extends IniWebEnvironment{
	
	private static WebSecurityManager envWebSecurityManager;
	
	@Override
	protected void configure() {
		
		this.objects.clear();
		
		if(envWebSecurityManager == null)
		envWebSecurityManager = createWebSecurityManager();
		 
		setWebSecurityManager(envWebSecurityManager);

		FilterChainResolver resolver = createFilterChainResolver();
		if (resolver != null) {
		    setFilterChainResolver(resolver);
		} 
	}
	
	static WebSecurityManager getStaticSecurityManager(){
		if(envWebSecurityManager != null)
			return envWebSecurityManager;
		else
			throw new IllegalStateException(" Environment is yet to be Initialized");
	}

}
