/*
 * Prepares the user management store and the Shiro security manager that the user management tests
 * share; only the first setUp call does the work. That call keeps any configuration named on the
 * command line and otherwise picks the embedded default. It runs InitDatabase with no extra DML,
 * builds TestPermissionTemplate and installs a realm returning that same template. Later calls
 * just return the stored template, and RUN gives created names a per-run suffix.
 */
package com.welmerix.rubix.user.management;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.user.permission.IConverter;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.IPermissionTemplate;
import com.welmerix.rubix.user.permission.impl.AbstractPermissionTemplate;
import com.welmerix.rubix.user.permission.impl.DimensionPermission;
import com.welmerix.rubix.user.permission.impl.ModulePermission;
import com.welmerix.rubix.user.permission.impl.ServicePermission;
import com.welmerix.rubix.user.permission.remote.vo.ServicePermissionConvertor;
import com.welmerix.rubix.user.shiro.UserRealm;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;

/**
 * Sets the user management store up as the program does: the distributed context runs on the
 * embedded HSQLDB unless -Drubix.hibernate.distributed.cfg names another configuration (for
 * PostgreSQL: hibernate-distributed.cfg.xml), InitDatabase brings the schema up, a permission
 * template like the application's is built and Shiro gets a realm using it.
 */
public final class UmTestSupport {

	public static final String DISTRIBUTED_CFG = "rubix.hibernate.distributed.cfg";

	/** Suffix that keeps the names of one run apart from those of earlier runs on PostgreSQL. */
	public static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/**
	 * Null until the first setUp succeeds. It is then set once and never cleared, so it also
	 * serves as the already-set-up flag.
	 */
	private static IPermissionTemplate template;

	private UmTestSupport() {
	}

	/**
	 * Synchronized so that tests started on several threads still run the setup only once.
	 */
	public static synchronized IPermissionTemplate setUp() {
		if (template == null) {
			// An explicit -D setting is left alone; only an unset property gets the embedded
			// default.
			if (System.getProperty(DISTRIBUTED_CFG) == null) {
				System.setProperty(DISTRIBUTED_CFG, "hibernate-default.cfg.xml");
			}
			// Runs after the property is settled, so the schema is created in the configured
			// database.
			InitDatabase.initializeDatabaseTables(Collections.<IDML>emptyList(), SessionContext.DISTRIBUTED);
			template = new TestPermissionTemplate();
			// Copied to a final local so the anonymous realm can capture it.
			final IPermissionTemplate realmTemplate = template;
			// The realm hands Shiro the same template the tests get back, so permission checks and
			// the service agree on permission types.
			SecurityUtils.setSecurityManager(new DefaultSecurityManager(new UserRealm() {
				@Override
				public IPermissionTemplate getPermissionTemplate() {
					return realmTemplate;
				}
			}));
		}
		return template;
	}

	/**
	 * Dimension permissions per user, or module and service permissions per role.
	 */
	static class TestPermissionTemplate extends AbstractPermissionTemplate {

		@Override
		public Map<Class<? extends IPermission>, IConverter> getAdditionalConvertors() {
			Map<Class<? extends IPermission>, IConverter> convertors = new HashMap<Class<? extends IPermission>, IConverter>();
			// The map holds a converter only for ServicePermission.
			convertors.put(ServicePermission.class, new ServicePermissionConvertor());
			return convertors;
		}

		@Override
		public Set<Set<Class<? extends IPermission>>> getAdditionalTemplate() {
			Set<Class<? extends IPermission>> roleBased = new LinkedHashSet<Class<? extends IPermission>>();
			roleBased.add(ModulePermission.class);
			roleBased.add(ServicePermission.class);
			Set<Set<Class<? extends IPermission>>> t = new LinkedHashSet<Set<Class<? extends IPermission>>>();
			// LinkedHashSet keeps insertion order: the dimension-only set comes first, then the
			// module and service set.
			t.add(Collections.<Class<? extends IPermission>>singleton(DimensionPermission.class));
			t.add(roleBased);
			return t;
		}

		@Override
		public Map<String, Class<? extends IPermission>> getAdditionalPermissions() {
			Map<String, Class<? extends IPermission>> permissions = new HashMap<String, Class<? extends IPermission>>();
			// Registers ServicePermission under its name, so permissions sent by name resolve to
			// this class.
			permissions.put(ServicePermission.SERVICE_PERMISSION, ServicePermission.class);
			return permissions;
		}

		@Override
		public Map<Class<? extends IPermission>, Map> getPermissonConfiguration() {
			Map<String, Object> dimensionConfig = new HashMap<String, Object>();
			// Dimension permissions are limited to these two dimensions, in this order.
			dimensionConfig.put(DimensionPermission.DIMENSION_KEY,
					new LinkedHashSet<String>(java.util.Arrays.asList("SERVICE_ACCOUNT_NAME", "DEST_DELIVERY_NODE_ID")));
			Map<Class<? extends IPermission>, Map> configuration = new HashMap<Class<? extends IPermission>, Map>();
			configuration.put(DimensionPermission.class, dimensionConfig);
			return configuration;
		}
	}
}
