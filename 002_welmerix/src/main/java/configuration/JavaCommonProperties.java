package configuration;

import java.util.Arrays;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings shared by the parts of a server: which solution and which cluster of it this server
 * belongs to (InitDatabase records schema versions under them) and the tables whose ids keep
 * Hibernate's own sequence naming (PostgreSQLCustomDialect). Values load once from
 * javacommon.properties; each constant keeps its default unless the file has its key.
 */
public enum JavaCommonProperties {

	SOLUTION_NAME("solutionName", "rubix"),
	RUBIX_CLUSTER_ID("rubixClusterId", "1"),
	/**
	 * Comma-separated table names.
	 */
	POJO_NAMES_TO_USE_HIBERNATE_SEQUENCE("pojoNamesToUseHibernateSequence", "");

	private static Logger logger = LoggerFactory.getLogger(JavaCommonProperties.class);

	private String key;
	private String value;

	static {
		try {
			PropertiesConfiguration properties = new PropertiesConfiguration();
			// Lists such as POJO_NAMES_TO_USE_HIBERNATE_SEQUENCE are read whole, not split.
			properties.setDelimiterParsingDisabled(true);
			properties.load("javacommon.properties");
			for (JavaCommonProperties p : JavaCommonProperties.values()) {
				if (properties.containsKey(p.key)) {
					p.value = properties.getString(p.key);
				}
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			logger.info("Using Java Common Properties {}", Arrays.toString(values()));
		}
	}

	JavaCommonProperties(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
