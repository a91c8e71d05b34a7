/*
 * Role-based permission over per-service-type permission bits, held as ServicePermissionData
 * holding ServiceOperation entries. doInit loads a role's operations from the DISTRIBUTED
 * Hibernate session through getPermissionForRole. implies takes a request that names a single
 * service type and checks that this role's entry for that type has the needed READ or WRITE bit.
 * combinePermission ORs another permission's bits into this one by service type. save and
 * deletePermission persist or remove the data, each in its own transaction.
 */
package com.welmerix.rubix.user.permission.impl;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.user.management.UMProperties;
import com.welmerix.rubix.user.permission.ActorType;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.IPermissionData;
import com.welmerix.rubix.user.permission.pojo.ServicePermissionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authz.Permission;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicePermission extends AbstractPermission {

	private static Logger logger = LoggerFactory.getLogger(ServicePermission.class);
	public static final String SERVICE_PERMISSION = "SERVICE_PERMISSION"; 

	private ServicePermissionData data;
	private String userId;
	
	public ServicePermission() {}
	
	/**
	 * Builds a permission directly from data, with no database read; this is the form a request
	 * permission passed to implies can take.
	 */
	public ServicePermission(ServicePermissionData data, String userId) {
		this.data = data;
		this.userId = userId;
	}

	@Override
	public IPermissionData getPermissionForRole(int roleId) {
		List<IPermissionData> foundPermissions;
		List<IPermissionData> resultList = new ArrayList<IPermissionData>();
		
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		
		boolean isTransactionStartedHere = false;
		
		// Joins a caller's active transaction; only a transaction begun here is committed or
		// rolled back here.
		if(!session.getTransaction().isActive()) {
			session.beginTransaction();
			isTransactionStartedHere = true;
		}
		
		try {
			Criteria caseInsensetiveCriteria = session.createCriteria(ServicePermissionData.class);
			caseInsensetiveCriteria.add(Restrictions.eq("roleId", roleId));
			foundPermissions = caseInsensetiveCriteria.list();
			resultList.addAll(foundPermissions);
			if(isTransactionStartedHere)
				session.getTransaction().commit();
			// Only the first matching row is used when several share the role id.
			if(!resultList.isEmpty())
				return resultList.get(0);
		}
		finally {
			if(session.isOpen() && !session.getTransaction().wasCommitted() && isTransactionStartedHere) {
				session.getTransaction().rollback();
			}
		}
		
		// With no stored row, an unsaved object with an empty operation set is returned, so
		// checkPermission finds no matching service type and answers false.
		ServicePermissionData data = new ServicePermissionData();
		Set<ServiceOperation> operations = new HashSet<ServiceOperation>();
		data.setServiceOperations(operations);
		return data;
	}

	@Override
	public boolean implies(Permission p) {	
		boolean result = false;
			if(p instanceof ServicePermission) {
				ServicePermission dP = (ServicePermission) p; 
				// When the IMPLEMENT_SERVICE_PERMISSION property is false, any ServicePermission
				// request is granted without looking at data.
				if(!UMProperties.IMPLEMENT_SERVICE_PERMISSION.getBooleanValue())
					return true;
				ServicePermissionData dataP = dP.getPermissionData();
				if(dataP == null)
					return result;
				Set<ServiceOperation> operations = dataP.getServiceOperations();
				// A request may name at most one service type; two or more throw.
				if(operations.size() > 1) {
					throw new IllegalArgumentException("Only one service type can be checked at a time");
				}
				for(ServiceOperation serviceOperation : operations) {
					int permissionValue = serviceOperation.getPermissionValue();
					// WRITE is checked before READ, so a request carrying both bits is judged on
					// WRITE alone. A request whose bits hold neither, or an empty operation set,
					// gives false.
					if((permissionValue & ServiceOperationConstants.WRITE.getValue()) != 0)
						return checkPermission(dataP, serviceOperation.getServiceTypeId(), ServiceOperationConstants.WRITE.getValue()); 
					else if ((permissionValue & ServiceOperationConstants.READ.getValue()) != 0)
						return checkPermission(dataP,serviceOperation.getServiceTypeId(), ServiceOperationConstants.READ.getValue());
				}
				return result;
			}
		return false;
	}

	/**
	 * Grants when this permission's entry for serviceTypeId shares at least one bit with
	 * requiredPermissionValue. Example: stored bits READ|WRITE and required WRITE gives true;
	 * stored READ alone gives false. No entry for the service type, or null data, gives false.
	 */
	private boolean checkPermission(ServicePermissionData dataP,
			String serviceTypeId, int requiredPermissionValue) {
		boolean result = false;
		Set<ServiceOperation> operations = dataP.getServiceOperations();
		if(operations.size() > 1) {
			throw new IllegalArgumentException("For checking permission use only one service type");
		}
		if(data == null)
			return result;
		// only the first operation with a matching service type is checked
		for(ServiceOperation serviceOperation : data.getServiceOperations()) {
			if(serviceOperation.getServiceTypeId().equals(serviceTypeId)) {
				if((serviceOperation.getPermissionValue() & requiredPermissionValue) != 0)
					return true;
				break;
			}
		}
		return result;
	}

	@Override
	public IPermissionData getPermissionForUser(String userId) {
		throw new UnsupportedOperationException("This is a role based permission");
	}

	@Override
	public void save(IPermissionData data) {
		// Data of any other type is ignored without error.
		if(!(data instanceof ServicePermissionData))
			return;
		
		ServicePermissionData serviceData = (ServicePermissionData) data;
		
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		
		// Begins a new transaction each time, not joining one the caller may have open.
		session.beginTransaction();
		try {
			try {
				session.saveOrUpdate(serviceData);
				session.flush();
			}
			catch (ConstraintViolationException e) {
				// constraint violations are logged and rethrown, so the transaction is rolled back
				logger.error("Could not save service permission data", e);
				throw e;
			}
			session.getTransaction().commit();
		}
		finally {
			// Rolls back only when commit was not reached, such as when saveOrUpdate or flush
			// throws.
			if(session.isOpen() && !session.getTransaction().wasCommitted()) {
				session.getTransaction().rollback();
			}
		}
	}
	
	@Override
	public void combinePermission(IPermission permission) {
		// The other permission's data is cast without a type check, so this expects another
		// ServicePermission's data.
		ServicePermissionData otherData = (ServicePermissionData)(permission.getPermissionData());
		Map<String,Integer> serviceTypeMap = new HashMap<String,Integer>();
		if(otherData == null)
			return;
		// A permission initialised with roleId -1 has no data yet and takes the other's operations.
		if(data == null) {
			data = new ServicePermissionData();
			data.setServiceOperations(new HashSet<ServiceOperation>());
		}
		for(ServiceOperation op : otherData.getServiceOperations()) {
			// If the other side lists one service type twice, the value seen last in iteration
			// wins.
			serviceTypeMap.put(op.getServiceTypeId(), op.getPermissionValue());
		}
		Set<ServiceOperation> operations = data.getServiceOperations();
		// Example: this holding X=READ and other holding X=WRITE, Y=READ leaves X=READ|WRITE here;
		// Y stays in the map and is added below as a new operation with READ.
		for(ServiceOperation op : operations) {
			Integer pVal;
			if((pVal = serviceTypeMap.get(op.getServiceTypeId())) != null) {
				//Combine the pVal with permission value and remove this operation from the map
				op.setPermissionValue(op.getPermissionValue() | pVal);
				serviceTypeMap.remove(op.getServiceTypeId());
			}
		}
		//Now add remaining the serviceOperationTypes to the user domain object
		for(String serviceTypeId : serviceTypeMap.keySet()) {
			// New operations get only the service type and value; roleIdp is not set.
			ServiceOperation newOperation = new ServiceOperation();
			newOperation.setPermissionValue(serviceTypeMap.get(serviceTypeId));
			newOperation.setServiceTypeId(serviceTypeId);
			operations.add(newOperation);
		}
	}
	
	@Override
	public void doInit(String userId, int roleId, boolean isForValidation) {
		// userId is stored even when roleId is -1 and no data is loaded.
		if(roleId != -1)
			this.data = (ServicePermissionData) getPermissionForRole(roleId);
		this.userId = userId;
	}

	@Override
	public ActorType getActorType() {
		return ActorType.ROLE;
	}

	@Override
	public void setPermissionData(IPermissionData data) {
		// Replaces the data outright; passing data of another type throws ClassCastException.
		this.data = (ServicePermissionData) data;
	}

	@Override
	public String getName() {
		return SERVICE_PERMISSION;
	}

	@Override
	public void deletePermission(IPermissionData data) {
		// Data of any other type is ignored; otherwise it follows save's transaction pattern,
		// using session.delete.
		if(!(data instanceof ServicePermissionData))
			return;
		
		ServicePermissionData serviceData = (ServicePermissionData) data;
		
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		
		session.beginTransaction();
		try {
			try {
				session.delete(serviceData);
				session.flush();
			}
			catch (ConstraintViolationException e) {
				// constraint violations are logged and rethrown, so the transaction is rolled back
				logger.error("Could not delete service permission data", e);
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
	public ServicePermissionData getPermissionData() {
		return data;
	}
}
