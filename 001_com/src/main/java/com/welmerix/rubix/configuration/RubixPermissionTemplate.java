package com.welmerix.rubix.configuration;

import com.welmerix.rubix.user.permission.IConverter;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.impl.AbstractPermissionTemplate;
import com.welmerix.rubix.user.permission.impl.DimensionPermission;
import com.welmerix.rubix.user.permission.impl.ModulePermission;
import com.welmerix.rubix.user.permission.impl.ServicePermission;
import com.welmerix.rubix.user.permission.remote.vo.ServicePermissionConvertor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The application's permissions: a user's dimension permission over the application's
 * dimensions, a role's module permission and a role's service permission (permission.ServiceType),
 * all three held together: a service check (UserManagementService:WRITE, ...) is made with the
 * user's own permissions of the other two kinds, so only the service part can refuse it.
 */
public class RubixPermissionTemplate extends AbstractPermissionTemplate {

	@Override
	public Map<Class<? extends IPermission>, IConverter> getAdditionalConvertors() {
		return Collections.<Class<? extends IPermission>, IConverter>singletonMap(ServicePermission.class,
				new ServicePermissionConvertor());
	}

	@Override
	public Set<Set<Class<? extends IPermission>>> getAdditionalTemplate() {
		Set<Set<Class<? extends IPermission>>> template = new LinkedHashSet<Set<Class<? extends IPermission>>>();
		Set<Class<? extends IPermission>> all = new LinkedHashSet<Class<? extends IPermission>>();
		all.add(DimensionPermission.class);
		all.add(ModulePermission.class);
		all.add(ServicePermission.class);
		template.add(all);
		return template;
	}

	@Override
	public Map<String, Class<? extends IPermission>> getAdditionalPermissions() {
		return Collections.<String, Class<? extends IPermission>>singletonMap(ServicePermission.SERVICE_PERMISSION,
				ServicePermission.class);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map<Class<? extends IPermission>, Map> getPermissonConfiguration() {
		Set<String> dimensions = new LinkedHashSet<String>();
		for (RubixDimension dimension : RubixDimension.values()) {
			dimensions.add(dimension.getName());
		}
		Map<String, Object> dimensionConfiguration = new HashMap<String, Object>();
		dimensionConfiguration.put(DimensionPermission.DIMENSION_KEY, dimensions);
		Map<Class<? extends IPermission>, Map> configuration = new HashMap<Class<? extends IPermission>, Map>();
		configuration.put(DimensionPermission.class, dimensionConfiguration);
		return configuration;
	}
}
