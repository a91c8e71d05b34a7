package com.welmerix.rubix.sql.configuration;

import com.welmerix.rubix.sql.core.ISqlGenericConfig;
import com.welmerix.rubix.sql.core.RubixSqlGenericConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The application's SQL configuration: SqlService with the application's generic config.
 */
@Configuration
public class RubixSqlAppConfig extends SqlAppConfig {

	@Bean
	@Override
	public ISqlGenericConfig sqlGenericConfig() {
		return new RubixSqlGenericConfig();
	}

}
