package com.welmerix.rubix.configuration;

import com.welmerix.rubix.user.permission.IConverter;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.impl.AbstractPermissionTemplate;
import com.welmerix.rubix.user.permission.impl.DimensionPermission;
import com.welmerix.rubix.user.permission.impl.ModulePermission;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The application's permissions: a user's dimension permission over the application's
 * dimensions, and a role's module permission.
 */
public class RubixPermissionTemplate extends AbstractPermissionTemplate {

	@Override
	public Map<Class<? extends IPermission>, IConverter> getAdditionalConvertors() {
		return Collections.emptyMap();
	}

	@Override
	public Set<Set<Class<? extends IPermission>>> getAdditionalTemplate() {
		Set<Set<Class<? extends IPermission>>> template = new LinkedHashSet<Set<Class<? extends IPermission>>>();
		template.add(Collections.<Class<? extends IPermission>>singleton(DimensionPermission.class));
		template.add(Collections.<Class<? extends IPermission>>singleton(ModulePermission.class));
		return template;
	}

	@Override
	public Map<String, Class<? extends IPermission>> getAdditionalPermissions() {
		return Collections.emptyMap();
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
