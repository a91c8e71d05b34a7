/*
 * Role-based permission over a set of module names, stored as ModulePermissionData through a
 * Hibernate session taken from the DISTRIBUTED session factory. doInit loads the role's module set
 * through getPermissionForRole, and it must run before implies gives a meaningful answer. implies
 * asks whether this set contains every module of the requested permission. combinePermission
 * merges another permission's modules into this one. save and deletePermission each write in their
 * own transaction.
 */
package com.welmerix.rubix.user.permission.impl;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.user.permission.ActorType;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.IPermissionData;
import com.welmerix.rubix.user.permission.pojo.ModulePermissionData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.Permission;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Class which handles the module permission for user
 *
 */
public class ModulePermission extends AbstractPermission{
	
	/**
	 * Holds the role's module set; stays null when doInit gets roleId -1, and then implies returns
	 * false until combinePermission gives it the other permission's modules.
	 */
	private ModulePermissionData data;
	private static String MODULE_KEY = "MODULE_KEY";
	public static String MODULE_PERMISSION = "MODULE_PERMISSION";
	
	/**
	 * Only roleId matters here; userId and isForValidation are ignored by this permission.
	 */
	@Override
	public void doInit(String userId, int roleId, boolean isForValidation) {
		if(roleId != -1)
			this.data = getPermissionForRole(roleId);
	}
	
	@Override
	public String getName() {
		return MODULE_PERMISSION;
	}

	@Override
	public IPermissionData getPermissionForUser(String userId) {
		throw new UnsupportedOperationException("This is a role based permission");
	}

	@Override
	public void save(IPermissionData data) {
		// Data of any other type is ignored without error.
		if(!(data instanceof ModulePermissionData))
			return;
		
		ModulePermissionData moduleData = (ModulePermissionData) data;
		
		// Unlike getPermissionForRole, this method always begins its own transaction instead of
		// joining one already active on the session.
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		
		// The finally block rolls back only when commit was not reached, such as when saveOrUpdate
		// or flush throws.
		session.beginTransaction();
		try {
			try {
				session.saveOrUpdate(moduleData);
				session.flush();
			}
			catch (ConstraintViolationException e) {
				// constraint violations are passed to the caller and the transaction is rolled back
				throw e;
			}
			session.getTransaction().commit();
		}
		finally {
			if(session.isOpen() && !session.getTransaction().wasCommitted()) {
				session.getTransaction().rollback();
			}
		}
	}

	/**
	 * Subset test on module sets: with this holding {A, B}, a request for {A} gives true and a
	 * request for {A, C} gives false. An empty request set gives true whenever this side has data.
	 * A permission of another class, or null data on either side, gives false.
	 */
	@Override
	public boolean implies(Permission p) {
		boolean result = false;
		if(p instanceof ModulePermission) {
			ModulePermission mPermission = (ModulePermission) p;
			ModulePermissionData mData = mPermission.getPermissionData();
			if(mData == null || data == null)
				return result;
			result = data.getModules().containsAll(mData.getModules());
		}
		return result;
	}

	@Override
	public ModulePermissionData getPermissionForRole(int roleId) {
		List<ModulePermissionData> foundPermissions;
		List<ModulePermissionData> resultList = new ArrayList<ModulePermissionData>();
		
		// The query joins a transaction the caller already has open, and it commits or rolls back
		// only a transaction it began itself, so a caller's unit of work is left for the caller to
		// finish.
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		
		boolean isTransactionStartedHere = false;
		
		if(!session.getTransaction().isActive()) {
			session.beginTransaction();
			isTransactionStartedHere = true;
		}
		
		try {
			Criteria caseInsensetiveCriteria = session.createCriteria(ModulePermissionData.class);
			caseInsensetiveCriteria.add(Restrictions.eq("roleId", roleId));
			foundPermissions = (List<ModulePermissionData>)caseInsensetiveCriteria.list();
			resultList.addAll(foundPermissions);
			if(isTransactionStartedHere)
				session.getTransaction().commit();
			// When several rows share the role id, only the first in the list's order is used.
			if(!resultList.isEmpty())
				return resultList.get(0);
		}
		finally {
			if(session.isOpen() && !session.getTransaction().wasCommitted() && isTransactionStartedHere) {
				session.getTransaction().rollback();
			}
		}
		// With no row found, a new unsaved object with an empty module set is returned, so a role
		// with no stored modules implies only empty requests.
		ModulePermissionData data = new ModulePermissionData();
		Set<String> modules = new HashSet<String>();
		data.setModules(modules);
		return data;
	}
	
	@Override
	public void deletePermission(IPermissionData data) {
		// Data of any other type is ignored; otherwise it follows the same transaction and
		// rollback pattern as save, but with session.delete.
		if(!(data instanceof ModulePermissionData))
			return;
		
		ModulePermissionData reportData = (ModulePermissionData) data;
		
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		
		session.beginTransaction();
		try {
			try {
				session.delete(reportData);
				session.flush();
			}
			catch (ConstraintViolationException e) {
				// constraint violations are passed to the caller and the transaction is rolled back
				throw e;
			}
			session.getTransaction().commit();
		}
		finally {
			if(session.isOpen() && !session.getTransaction().wasCommitted()) {
				session.getTransaction().rollback();
			}
		}		
	}

	@Override
	public ModulePermissionData getPermissionData() {
		return data;
	}
	
	/**
	 * Merges as a set union: {A} combined with {B, C} gives {A, B, C}, and duplicates collapse. A
	 * non-module permission, or one whose data is null, leaves this unchanged.
	 */
	@Override
	public void combinePermission(IPermission permission) {
		if(permission instanceof ModulePermission) {
			ModulePermission mPermission = (ModulePermission) permission;
			ModulePermissionData mData = mPermission.getPermissionData();
			if(mData != null) {
				// A permission initialised with roleId -1 has no data yet and takes the other's modules.
				if(data == null)
					data = new ModulePermissionData();
				Set<String> modules = data.getModules();
				// When this has no set yet, the other's modules are copied into a new HashSet, so
				// later additions here do not change the other permission's data.
				if(modules == null) {
					Set<String> mSet = new HashSet<String>();
					mSet.addAll(mData.getModules());
					data.setModules(mSet);
				}
				else {
					data.getModules().addAll(mData.getModules());
				}
			}
		}
	}

	@Override
	public ActorType getActorType() {
		return ActorType.ROLE;
	}
}
