/*
 * Spring configuration that builds the Hive query executor and a pooled JDBC data source from
 * hive.properties. The data source is registered as hiveDataSource, which is the name
 * HiveQueryExecutor asks for when Spring fills its dataSource field.
 */
package com.welmerix.rubix.sql.configuration;

import com.welmerix.rubix.sql.query.HiveQueryExecutor;
import com.welmerix.rubix.sql.query.ISqlQueryExecutor;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

@Configuration
// load the properties file on classpath
@PropertySource("classpath:hive.properties")
public class HiveDataSourceConfiguration {

	@Autowired
	// holds properties loaded from the properties file
    private Environment env;
	
	@Bean
	public ISqlQueryExecutor getQueryExecutor() {
		return new HiveQueryExecutor();
	}

	@Bean(name="hiveDataSource")
	public DataSource dataSource() {

		BasicDataSource dataSource = new BasicDataSource();
		
		dataSource.setDriverClassName(env.getProperty("hive.driverClassName"));
		dataSource.setUrl(env.getProperty("hive.url"));
		dataSource.setUsername(env.getProperty("hive.username"));
		dataSource.setPassword(env.getProperty("hive.password"));

		// Integer.parseInt throws NumberFormatException when hive.initialSize or hive.maxActive is
		// missing or is not a whole number, so both keys are required.
		dataSource.setInitialSize(Integer.parseInt(env.getProperty("hive.initialSize")));
		dataSource.setMaxActive(Integer.parseInt(env.getProperty("hive.maxActive")));
		
		return dataSource;
	}
}
