/*
 * Builds the current user's DimensionPermission through the config's permission template and turns
 * it into query filters or a list of dimension names. Both public methods rebuild the permission
 * on every call from the injected config, and the filter path also uses the converter service. The
 * only state is those two collaborators.
 */
package com.welmerix.rubix.authorize;

import com.google.common.collect.Lists;
import com.google.inject.internal.Maps;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.user.permission.IPermissionTemplate;
import com.welmerix.rubix.user.permission.impl.DimensionPermission;
import com.welmerix.rubix.user.permission.pojo.DimensionPermissionData;
import com.welmerix.rubix.util.ConverterService;
import com.welmerix.rubix.util.Utility;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthorisationService {

	private IAuthoriseConfig config;
	private ConverterService converterService;
	public static final String regEx = "___";

	public AuthorisationService(IAuthoriseConfig config,
			ConverterService converterService) {
		this.config = config;
		this.converterService = converterService;
	}

	/**
	 * Returns null when a collaborator is missing, the user has no dimensions, or there is no
	 * permission data. Otherwise each int row becomes one map that pairs position i with the i-th
	 * dimension. For example, dimensions [a, b] and row {3, 7} give {a=3, b=7}. A row longer than
	 * the dimension list makes get(i) throw.
	 */
	public List<Map<IGenericDimension, Object>> getGenericSubQueryFilters() {

		if (config == null || converterService == null) {
			return null;
		}

		IPermissionTemplate iTemplate = config.getPermissionTemplate();
		DimensionPermission dimensionPermission = (DimensionPermission) iTemplate
				.buildPermissionForType(config.getUserName(),
						DimensionPermission.class);

		Set<String> dimensionsStringsForUser = dimensionPermission
				.getDimensionConfiguration();

		if (Utility.isNullOrEmpty(dimensionsStringsForUser)) {
			return null;
		}

		// Dimension order here follows the set's iteration order, and that order decides which
		// dimension each row position maps to.
		List<String> dimensionList = Lists.newArrayList();
		dimensionList.addAll(dimensionPermission.getDimensionConfiguration());
		// Guava's transform returns a lazy view, so names are converted again on each get.
		List<IGenericDimension> dimensionsForUser = Lists.transform(
				dimensionList, converterService.nameToDimensionConvertor);

		DimensionPermissionData permData = dimensionPermission
				.getPermissionData();
		if (permData == null) {
			return null;
		} else {

			List<Map<IGenericDimension, Object>> filterList = Lists
					.newArrayList();
			
			// Each row becomes one filter map, keyed by the user's dimensions in order.
			for (int[] oredValues : permData.getDimensionValue()) {
				
				Map<IGenericDimension, Object> andFilter = Maps.newHashMap();
				
				for(int i = 0;i < oredValues.length;i++) {
					
					andFilter.put(dimensionsForUser.get(i), oredValues[i]);
				}
				
				filterList.add(andFilter);
			}

			return filterList;
		}

	}

	/**
	 * Returns the dimension list configured for the current user.
	 * 
	 * @return dimension list
	 */
	public List<String> getDimensionList() {
		if (config == null) {
			return Collections.emptyList();
		}
		IPermissionTemplate iTemplate = config.getPermissionTemplate();
		DimensionPermission dimensionPermission = (DimensionPermission) iTemplate
				.buildPermissionForType(config.getUserName(),
						DimensionPermission.class);

		Set<String> dimensionsStringsForUser = dimensionPermission
				.getDimensionConfiguration();

		DimensionPermissionData permData = dimensionPermission
				.getPermissionData();

		// An empty list, never null, is returned when either the dimension set or the filter data
		// is null or empty.
		if (Utility.isNullOrEmpty(dimensionsStringsForUser)
				|| DimensionPermission.isDimensionFilterNullOrEmpty(permData)) {
			return Collections.emptyList();
		} else {
			List<String> dimensionList = Lists.newArrayList(
					dimensionsStringsForUser);
			return dimensionList;
		}
	}

}
