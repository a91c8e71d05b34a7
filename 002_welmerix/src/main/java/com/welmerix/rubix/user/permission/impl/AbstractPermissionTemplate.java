/*
 * Builds Shiro permission trees from a template of permission classes and keeps the lookup tables
 * behind them. The constructor runs init. init pulls the template, the per-class configuration,
 * extra names and extra converters from subclass hooks and merges them with the built-in dimension
 * and module permissions. It then records each kind's actor type by building one validation-mode
 * instance of it. buildPermission turns the template into an OR of AND chains. Each leaf is built
 * either from data the caller supplies or for the user, one instance per role when the kind is
 * role-based.
 */
package com.welmerix.rubix.user.permission.impl;

import com.welmerix.rubix.user.management.IUMService;
import com.welmerix.rubix.user.management.UMServiceFactory;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.permission.ActorType;
import com.welmerix.rubix.user.permission.IConverter;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.IPermissionData;
import com.welmerix.rubix.user.permission.IPermissionTemplate;
import com.welmerix.rubix.user.permission.remote.vo.DimensionPermissionDataConvertor;
import com.welmerix.rubix.user.permission.remote.vo.ModulePermissionDataConvertor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPermissionTemplate implements IPermissionTemplate {

	private static Logger logger = LoggerFactory.getLogger(AbstractPermissionTemplate.class);

	protected IUMService umService;

	protected Set<Class<? extends IPermission>> permissions;

	protected Map<String, Class<? extends IPermission>> permissionNames;
	
	protected Set<Set<Class<? extends IPermission>>> template;

	protected Map<Class<? extends IPermission>, Map> configuration;

	protected Map<Class<? extends IPermission>, IConverter> convertersMap;
	
	protected Map<String, ActorType> permissionToActorMap;

	/**
	 * The hooks called from init run before any subclass field initializer or constructor body, so
	 * they must not rely on subclass instance fields.
	 */
	public AbstractPermissionTemplate(){
		init();
	}

	@Override
	public Set<String> getPermissionForActorType(ActorType t) {
		// Collects permission names, not classes, whose actor type was recorded as t during init;
		// the result is a new set, empty when nothing matches.
		Set<String> permClass = new HashSet<String>();
		for (Map.Entry<String, ActorType> entry : permissionToActorMap.entrySet()) {
			if (entry.getValue().equals(t))
				permClass.add(entry.getKey());
		}
		return permClass;
	}
	
	/**
	 * Initializes this object
	 */
	private void init() {
		logger.debug("Initializing Permissiom Template");
		// The template and configuration are read first because buildInstance, used at the end of
		// init, passes configuration.get(clazz) to each new permission.
		template = getAdditionalTemplate();
		configuration = getPermissonConfiguration();
		
		permissionNames = new HashMap<String, Class<? extends IPermission>>();
		permissionNames.put(DimensionPermission.DIMENSION_PERMISSION, DimensionPermission.class);
		permissionNames.put(ModulePermission.MODULE_PERMISSION, ModulePermission.class);
		// Added after the built-ins, so a subclass entry under the same name replaces the built-in
		// class; converters below follow the same rule.
		permissionNames.putAll(getAdditionalPermissions());
		
		permissions = new HashSet<Class<? extends IPermission>>();
		// The class set comes only from the name map, so a class that appears only in the template
		// gets no actor-type entry.
		permissions.addAll(permissionNames.values());
		
		convertersMap = new HashMap<Class<? extends IPermission>, IConverter>();
		convertersMap.put(DimensionPermission.class, new DimensionPermissionDataConvertor());
		convertersMap.put(ModulePermission.class, new ModulePermissionDataConvertor());
		convertersMap.putAll(getAdditionalConvertors());
		
		umService = UMServiceFactory.getInstance();
		
		permissionToActorMap = new HashMap<String, ActorType>();
		for(Class<? extends IPermission> entry : permissions){
			// Each kind is built once in validation mode with null data and a null user, only to
			// read its name and actor type.
			IPermission newInstance = buildInstance(entry, null, null, true);
			permissionToActorMap.put(newInstance.getName(), newInstance.getActorType());
		}
		logger.info("Permission Template initialization finished");
	}

	@Override
	public Set<Set<Class<? extends IPermission>>> getTemplate() {
		return template;
	}

	@Override
	public IPermission buildPermissionForValidation(String userId, Map<Class<? extends IPermission>, IPermissionData> data) {
		logger.debug("Building permission for validation  for {} , with data : {}  " , userId, data);
		return buildPermission(userId, data);
	}

	@Override
	public IPermission buildPermission(String userId) {
		return buildPermission(userId, null);
	}

	/**
	 * Builds permission for User
	 * 
	 * @param userId
	 *            the user id
	 * @param data
	 *            the data
	 * @return the permission of the user
	 */
	private IPermission buildPermission(String userId, Map<Class<? extends IPermission>, IPermissionData> data) {
		// Each inner set becomes a left-nested AND chain in iteration order, and the chains are
		// OR-combined. Example: {{A,B,C},{D}} gives And(And(A,B),C), then Or(D, that chain). An
		// empty template returns null.
		Set<Set<Class<? extends IPermission>>> t = getTemplate();
		IPermission tempOuter = null;
		IPermission tempOuterPrev = null;
		int outerLoop = 0;
		for (Set<Class<? extends IPermission>> set : t) {
			IPermission tempI = null;
			IPermission tempPrev = null;
			int innerLoop = 0;
			for (Class<? extends IPermission> class1 : set) {
				if (innerLoop > 0) {
					// A class with an entry in data is built from that data in validation mode;
					// any other class is initialised for userId through buildPermissionInstance.
					if (data != null && data.get(class1) != null) {
						tempI = buildInstance(class1, data.get(class1), userId, true);
					} else {
						tempI = buildPermissionInstance(class1, userId);
					}
					tempPrev = new AndCombinedPermission(tempPrev, tempI);
				} else {
					if (data != null && data.get(class1) != null) {
						tempPrev = buildInstance(class1, data.get(class1), userId, true);
					} else {
						tempPrev = buildPermissionInstance(class1, userId);
					}
				}
				innerLoop++;
			}
			if (outerLoop > 0) {
				// The newest chain goes first and the result built so far goes second.
				tempOuter = new OrCombinedPermission(tempPrev, tempOuterPrev);
			} else {
				tempOuter = tempPrev;
			}
			outerLoop++;
			tempOuterPrev = tempOuter;
		}
		return tempOuter;
	}

	/**
	 * Builds Permission instance of this type
	 * 
	 * @param clazz
	 *            class of the Permission
	 * @param data
	 *            data of the Permission
	 * @param userId
	 *            the user id
	 * @param isForValidation
	 *            determines if the permission is being created for validation
	 * @return Permission instance
	 */
	private IPermission buildInstance(Class<? extends IPermission> clazz, IPermissionData data, String userId, boolean isForValidation) {
		try {
			// Data and configuration are set before doInit, which may read them; the role id is
			// always -1 here. A reflection failure prints the stack trace and returns null.
			IPermission p = clazz.newInstance();
			p.setPermissionData(data);
			p.setConfigurationMap(configuration.get(clazz));
			p.doInit(userId, -1, isForValidation);
			return p;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds permission instance
	 * 
	 * @param clazz
	 *            Class of the Permission
	 * @param user
	 *            the user id
	 * @return the Permission instance
	 */
	private <T extends IPermission> T buildPermissionInstance(Class<T> clazz, String user) {
		IPermission p;
		try {
			p = clazz.newInstance();

			// This instance is made first just to read the actor type; user-based kinds then reuse
			// it below.
			ActorType aType = p.getActorType();

			if (aType == ActorType.ROLE) {
				// One instance is built per role, each initialised with that role id, and each
				// absorbs the previous one through combinePermission. Example: roles r1 then r2
				// give p2 combined with p1, and p2 is returned.
				Set<Role> roles = umService.getUserRoles(user);
				T previous =  null;
				for (Role role : roles) {
					T pRole = (T) clazz.newInstance();
					pRole.setConfigurationMap(configuration.get(clazz));
					pRole.doInit(user, role.getId(), false);
					if (previous != null) {
						pRole.combinePermission(previous);
					}
					previous = pRole;
				}
				// A user with no roles still gets an instance, initialised with role id -1.
				if (previous == null) {
				    previous = (T) clazz.newInstance();
	                previous.setConfigurationMap(configuration.get(clazz));
	                previous.doInit(user, -1, false);
				}
				return previous;
			} else {
				p.setConfigurationMap(configuration.get(clazz));
				p.doInit(user, -1, false);
				return (T)p;
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Reached only after a reflection failure, so callers can receive null.
		return null;
	}

	@Override
	public <T extends IPermission> T buildPermissionForType(int roleID, Class<T> clazz) {
		IPermission p;
		try {
			p = clazz.newInstance();
			ActorType aType = p.getActorType();
			if (aType == ActorType.ROLE) {
				p.setConfigurationMap(configuration.get(clazz));
				p.doInit(null,roleID, false);
				return (T)p;
			} else {
				throw new IllegalArgumentException("Insufficient Information , only role based permissions can be created");
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public <T extends IPermission> T buildPermissionForType(String userId, Class<T> clazz) {
		return buildPermissionInstance(clazz, userId);
	}

	@Override
	public IPermission buildPermissionForType(String permissionType) {
		// Builds in validation mode with no data and no user, so nothing is initialised for a
		// particular user.
		return buildInstance(permissionNames.get(permissionType), null, null, true);
	}

	@Override
	public Class<? extends IPermission> getPermissionClassByName(String name) {
		return permissionNames.get(name);
	}

	@Override
	public  <T extends IPermissionData,F > IConverter <T, F>  getConvertor(String permissionName) {
		// Resolves the name to a class, then the class to a converter; the unchecked generic
		// return relies on the caller asking for the types the stored converter handles.
		return convertersMap.get(getPermissionClassByName(permissionName));
	}

	/**
	 * To get the object of additional convertors
	 * @return
	 */
	abstract public Map<Class<? extends IPermission>, IConverter> getAdditionalConvertors();

	/**
	 * To get object of additional Templates
	 * @return
	 */
	abstract public Set<Set<Class<? extends IPermission>>> getAdditionalTemplate();

	/**
	 * To get the set of additional Permissions
	 * @return
	 */
	abstract public Map<String, Class<? extends IPermission>> getAdditionalPermissions();

	@Override
	public String toString() {
		return "AbstractPermissionTemplate [configuration=" + configuration + ", convertersMap=" + convertersMap + ", permissionNames=" + permissionNames + ", permissionToActorMap=" + permissionToActorMap
				+ ", permissions=" + permissions + ", template=" + template + ", umService=" + umService + "]";
	}
}
