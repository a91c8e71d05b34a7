/*
 * Eager singleton that builds a Spring context lazily on the first getBean call and then serves
 * beans from it; the context is static and shared by all callers.
 */
package com.welmerix.rubix.sql.configuration;

import com.welmerix.rubix.configuration.RubixProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SqlDataSourceApplicationContext {

	private static ApplicationContext ctx;
	
	private static Logger logger = LoggerFactory.getLogger(SqlDataSourceApplicationContext.class);

	private synchronized void checkAndInitalizeContext() {
		
		if(ctx == null)
		{
			try
			{
				// Only the exact value hive builds the context, from HiveDataSourceConfiguration;
				// any other value leaves ctx null. Failures are logged and rethrown unchecked.
				if(RubixProperties.SqlQueryEngine.getValue().equals("hive"))
				{
					ctx = new AnnotationConfigApplicationContext(HiveDataSourceConfiguration.class);
				} 
			} catch (Throwable t)
			{
				logger.error("Error in initilizing sql data source application context: ", t);
				throw new RuntimeException(t);
			}
		}
		
	}

	private static SqlDataSourceApplicationContext instance = new SqlDataSourceApplicationContext();

	private SqlDataSourceApplicationContext() {
	}

	public static SqlDataSourceApplicationContext getInstance() {
		return instance;
	}
	
	public <T> T getBean(Class<T> clazz)
	{
		checkAndInitalizeContext();
		return (T)ctx.getBean(clazz);
	}
}
