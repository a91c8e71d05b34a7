/*
 * Defines the user-management settings as enum constants, each with a property key and a default
 * value. The static block loads usermanagement.properties once, when the enum is first used, and
 * overwrites the default of each constant whose key is present. The getters then return that
 * value, and the boolean and int forms parse it on every call.
 */
package com.welmerix.rubix.user.management;

import java.util.Arrays;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum UMProperties {
IS_CASE_INSENSETIVE("isCaseInsensetive", "true") ,
SAMLValidator("samlValidator", "com.welmerix.rubix.user.management.sso.SAML20Validator"), 
KEYSTORE_NAME("keystoreName","/sso.jks"),
KEYSTORE_PASSWORD("keystorePassword","<KEYSTORE_PASSWORD>"),
/**
 * These have no default, and InitDatabase needs them set whenever the cluster has no revision
 * history.
 */
UM_DATABASE_VERSION("umDatabaseVersion",null),
SOLUTION_DATABASE_VERSION("solutionDatabaseVersion",null),
PROTECTED_FILE_EXTENSIONS("protectedFileExtensions","swf"),
UNRESTRICTED_RESOURCES("unrestrictedResources","main.swf"),
IMPLEMENT_SERVICE_PERMISSION("applyServicePermission","true"),
IS_STATIC_SECURITY_MANAGER_ENABLED_IN_SHIRO_ENVIRONMENT("isStaticSecurityManagerEnabledInShiroEnvironment","false"),
CUSTOM_POLICY_CLASS("customPolicyClass","com.welmerix.rubix.user.management.policy.DefaultCustomUserMgmtPolicies"),
PASSWORD_EXPIRY_IN_DAYS("passwordExpiryInDays","0"),
PASSWORD_HISTORY_COUNT("passwordHistoryCount","0"),
SSO_ISSUER_ID("ssoIssuerId","rubix.1234"),
PAM_EXCEPTION_CODE_RESOLVER_CLASS("pamExceptionCodeResolverClassName","com.welmerix.rubix.user.management.exceptions.DefaultPamExceptionCodeResolver");

/**
 * The logger must stay declared above the static block, which logs through it.
 */
private static Logger logger = LoggerFactory.getLogger(UMProperties.class);
private static PropertiesConfiguration properties;
private String key;
private String value;

static {
	try {
		properties = new PropertiesConfiguration();
		// Comma-separated values are read whole; their users split them.
		properties.setDelimiterParsingDisabled(true);
		properties.load("usermanagement.properties");

		for(UMProperties um : UMProperties.values()) {
			if (properties.containsKey(um.key)) {
				um.value = properties.getString(um.key);
			}
		}
	} catch (Throwable e) {
		// Any load failure, including a missing file, aborts enum initialization, so the first use
		// of UMProperties fails.
		throw new RuntimeException(e);
	} finally {
		// Arrays.toString prints the constant names, since toString is not overridden here, rather
		// than the loaded values.
		logger.info("Using User Management Properties {}", Arrays.toString(values()));
	}
}

UMProperties(String key, String value) {
	this.key = key;
	this.value = value;
}
/**
* @return the key
*/
public String getKey() {
	return key;
}
/**
* @return the value
*/
public String getValue() {
	return value;
}

/**
 * parseBoolean gives false for null and for any text other than true, in any letter case.
 */
public boolean getBooleanValue() {
	return Boolean.parseBoolean(getValue());
}

/**
 * Throws NumberFormatException for null or non-integer text; for example, "0" gives 0.
 */
public int getIntValue(){
	return Integer.parseInt(getValue());
}

}
