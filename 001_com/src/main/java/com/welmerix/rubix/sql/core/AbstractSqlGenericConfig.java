/*
 * Empty base for ISqlGenericConfig implementations; subclasses still supply getSqlProcessor.
 */
package com.welmerix.rubix.sql.core;

public abstract class AbstractSqlGenericConfig implements ISqlGenericConfig {
}
