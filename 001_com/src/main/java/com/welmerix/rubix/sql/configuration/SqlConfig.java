/*
 * Process-wide singleton that loads the ISqlResolver class named by the SQLRESOLVER property on
 * the first getInstance call, then caches each bean that resolver returns, keyed by class.
 */
package com.welmerix.rubix.sql.configuration;

import com.welmerix.rubix.configuration.RubixProperties;

import java.util.HashMap;
import java.util.Map;

public class SqlConfig {

	private static Map<Class, Object> beans = new HashMap<Class, Object>();

	private static ISqlResolver resolver;
	
	private static SqlConfig sqlConfig;

	private SqlConfig()
	{
		
	}
	
	public static synchronized SqlConfig getInstance() {
		if (sqlConfig == null) {
			sqlConfig = new SqlConfig();
			try 
			{
				resolver = (ISqlResolver) Class.forName(RubixProperties.SQLRESOLVER.getValue()).newInstance();
			} catch (Throwable e)
			{
				throw new IllegalArgumentException("Incorrect Resolver " + RubixProperties.SQLRESOLVER.getValue(), e);
			}
		}
		return sqlConfig;
	}

	public synchronized <T> T getBean(Class<T> clazz) {
		T ret = (T) beans.get(clazz);
		// A null answer from the resolver is stored but still counts as a miss here, so the
		// resolver is asked again on each call.
		if (null == ret) {
			ret = resolver.getBean(clazz);
			beans.put(clazz, ret);
		}
		return ret;
	}

}
