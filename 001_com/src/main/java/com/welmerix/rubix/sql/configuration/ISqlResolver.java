/*
 * Finds an object by its class; SqlConfig loads the implementation named by SQLRESOLVER.
 */
package com.welmerix.rubix.sql.configuration;

public interface ISqlResolver {

	public <T> T getBean(Class<T> clazz);

}
