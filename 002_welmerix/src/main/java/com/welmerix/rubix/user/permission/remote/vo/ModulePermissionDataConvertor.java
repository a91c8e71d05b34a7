/*
 * Converts between the module permission entity and its remote value object, copying the modules
 * into a new HashSet in one direction and a new list in the other.
 */
package com.welmerix.rubix.user.permission.remote.vo;

import com.google.common.collect.Lists;
import com.welmerix.rubix.user.permission.IConverter;
import com.welmerix.rubix.user.permission.pojo.ModulePermissionData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModulePermissionDataConvertor implements IConverter<ModulePermissionData, ModulePermissionVO> {

	@Override
	public ModulePermissionData convertFrom(ModulePermissionVO from) {
		// A fresh HashSet drops repeated names, so [a, b, a] becomes {a, b}. The role id stays at
		// zero until the caller sets it.
		Set<String> modules = new HashSet<String>();
		modules.addAll(from.getModules());
		ModulePermissionData data = new ModulePermissionData(modules);
		return data;
	}

	@Override
	public ModulePermissionVO convertTo(ModulePermissionData to) {
		ModulePermissionVO vo = new ModulePermissionVO();
		if(to != null)
			vo.setModules((List) Lists.newArrayList(to.getModules()));
		else
			vo.setModules(new ArrayList<String>());
		return vo;
	}

}
