/*
 * Spring configuration base that provides a SqlService bean and leaves the ISqlGenericConfig bean
 * to each concrete subclass, which must implement sqlGenericConfig.
 */
package com.welmerix.rubix.sql.configuration;

import com.welmerix.rubix.sql.core.ISqlGenericConfig;
import com.welmerix.rubix.sql.query.SqlService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public abstract class SqlAppConfig {

	@Bean
	public SqlService sqlService()
	{
		return new SqlService();
	}
	
	@Bean
	public abstract ISqlGenericConfig sqlGenericConfig();
	
}
