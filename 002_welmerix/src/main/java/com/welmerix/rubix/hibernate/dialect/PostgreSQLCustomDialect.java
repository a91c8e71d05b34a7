/*
 * Supplies a Hibernate PostgreSQL dialect whose native id generator is a sequence generator. When
 * an id mapping gives no sequence name, the generator builds one from the target table and column
 * before letting the superclass configure itself. Tables listed in the common property skip this
 * and keep the superclass default.
 */
package com.welmerix.rubix.hibernate.dialect;

import configuration.JavaCommonProperties;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQL82Dialect;
import org.hibernate.id.SequenceGenerator;
import org.hibernate.type.Type;

/*
This dialect will create a "SequenceGenerator" whose name would be derived from the table and column name of the pojo attribute
*/
public class PostgreSQLCustomDialect extends PostgreSQL82Dialect {

	public Class<?> getNativeIdentifierGeneratorClass() {
		return TableNameSequenceGenerator.class;
	}

	public static class TableNameSequenceGenerator extends SequenceGenerator {
		private final String UNDERSCORE = "_";

		@Override
		public void configure(Type type, Properties params, Dialect d) {

			String sequenceName = "sequence";

			if (StringUtils.isBlank(params.getProperty(sequenceName))) {
	  			String tableName = params.getProperty("target_table");
				// Tables in this list go to the superclass with params untouched.
				if(JavaCommonProperties.POJO_NAMES_TO_USE_HIBERNATE_SEQUENCE.getValue().contains(tableName)){
					super.configure(type, params, d);
					return;
				}

				String primaryKeyName = params.getProperty("target_column");
				// If either name is missing, the sequence property stays blank and the superclass
				// picks its own default.
				if(tableName != null && primaryKeyName != null){
					// For example, table "Orders" and column "Id" give the sequence
					// "orders_id_seq".
					StringBuilder sequenceNameBuilder = new StringBuilder(tableName.toLowerCase())
						.append(UNDERSCORE)
						.append(primaryKeyName.toLowerCase())
						.append(UNDERSCORE)
						.append("seq");
					params.setProperty(sequenceName, sequenceNameBuilder.toString());
				}
			}
			super.configure(type, params, d);
		}

	}
}
