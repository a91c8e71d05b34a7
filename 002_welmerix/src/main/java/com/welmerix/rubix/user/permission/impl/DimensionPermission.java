/*
 * User-level permission that limits access to tuples of integer dimension values, stored per user
 * through Hibernate. doInit reads the configured dimension names and, outside validation mode,
 * loads the user's stored row; implies then checks a request's tuples against that row. save
 * merges tuples into the row and deletePermission removes them, each in its own transaction. Two
 * static functions convert between the stored int[][] and a set of integer lists used for set
 * arithmetic.
 */
package com.welmerix.rubix.user.permission.impl;

import com.google.common.base.Function;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.user.permission.ActorType;
import com.welmerix.rubix.user.permission.IPermissionData;
import com.welmerix.rubix.user.permission.pojo.DimensionPermissionData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.Permission;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Permission class for DimensionPermission
 */
public class DimensionPermission extends AbstractPermission{

	/** The dimensions. */
	private Set<String> dimensions;
	
	/**
	 * Configuration-map key for the set of dimension names.
	 */
	public static final String DIMENSION_KEY = "DIMENSION_KEY";
	
	public static final String DIMENSION_PERMISSION = "DIMENSION_PERMISSION";
	
	/**
	 * Set through setPermissionData or loaded in doInit; getPermissionData casts it to
	 * DimensionPermissionData.
	 */
	private IPermissionData data;
	
	@Override
	public String getName() {
		return DIMENSION_PERMISSION;
	}

	/**
	 * Duplicate rows collapse, and tuples compare element by element in order. Example:
	 * {{1,2},{1,2},{3}} gives {[1,2],[3]}; null gives null.
	 */
	public static Function<int[][], Set<ArrayList<Integer>>> dimensionConverter = new Function<int[][], Set<ArrayList<Integer>>>() {
		@Override
		public Set<ArrayList<Integer>> apply(int[][] input) {
			if (input != null) {
				Set<ArrayList<Integer>> output = new HashSet<ArrayList<Integer>>();
				for(int[] tuple : input){
					ArrayList<Integer> newTuple = new ArrayList<Integer>();
					for(int dimensionVal : tuple){
						newTuple.add(dimensionVal);
					}
					output.add(newTuple);
				}
				return output;
			}
			return null;
		}
	};

	/**
	 * Row order follows the set's iteration order, which a HashSet does not fix; null gives null.
	 */
	public static Function<Set<ArrayList<Integer>>, int[][]> dimensionListToArrayConverter = new Function<Set<ArrayList<Integer>>, int[][]>() {
		@Override
		public int[][] apply(Set<ArrayList<Integer>> input) {
			if (input != null) {
				int[][] output = new int[input.size()][];
				int rowIndex = 0 ;
				for(ArrayList<Integer> tuple : input){
					int columnIndex = 0;
					int[] newTuple = new int[tuple.size()];
					for(int dimensionVal : tuple){
						newTuple[columnIndex++] = dimensionVal;
					}
					output[rowIndex++] = newTuple;
				}
				return output;
			}
			return null;
		}
	};

	@Override
	public boolean implies(Permission p) {
		if (p instanceof DimensionPermission) {
			DimensionPermission dimPerm = (DimensionPermission) p;
			DimensionPermissionData dimPermData = (DimensionPermissionData) dimPerm.getPermissionData();
			DimensionPermissionData existingDimPermData = (DimensionPermissionData) this.getPermissionData();
			// Permissions configured with different sets of dimension names never imply each
			// other.
			if (!dimPerm.getDimensionConfiguration().equals(this.getDimensionConfiguration())) {
				return false;
			}
			// Missing data on either side counts as unrestricted, so the request is granted.
			if(existingDimPermData == null || dimPermData == null ) {
				return true;
			}
			Set<ArrayList<Integer>> existingDimensions = dimensionConverter.apply(existingDimPermData.getDimensionValue());
			Set<ArrayList<Integer>> requestDimensions = dimensionConverter.apply(dimPermData.getDimensionValue());
			// An empty stored set also grants everything. Example: stored {[1,2],[3,4]} allows
			// {[1,2]} but not {[1,2],[5,6]}.
			return existingDimensions.isEmpty() || existingDimensions.containsAll(requestDimensions);
		}
		return false;
	}
	
	@Override
	public IPermissionData getPermissionForRole(int roleId) {
		throw new UnsupportedOperationException("Dimension Based rules not supported for roles");
	}
	
	@Override
	public IPermissionData getPermissionForUser(String userId) {
		List<IPermissionData> resultList = new ArrayList<IPermissionData>();
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		// The transaction is never committed, so the finally block rolls it back while the session
		// is open. Only the first matching row is returned, or null when none match.
		session.beginTransaction();
		try {
			Criteria caseInsensetiveCriteria = session.createCriteria(DimensionPermissionData.class);
			caseInsensetiveCriteria.add(Restrictions.eq("userId", userId));
			List rawList = caseInsensetiveCriteria.list();
			resultList.addAll(rawList);
			if(resultList.isEmpty()){
				return null;
			} else {
				return resultList.get(0);
			}
		} finally {
			if (session.isOpen() && !session.getTransaction().wasCommitted()) {
				session.getTransaction().rollback();
			}
		}
	}

	@Override
	public void save(IPermissionData data) {
		if (data instanceof DimensionPermissionData) {
			DimensionPermissionData dimensionData = (DimensionPermissionData) data;
			Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
			session.beginTransaction();
			try {
				try {
					// The user id is the identifier of the stored row.
					DimensionPermissionData existing = (DimensionPermissionData) session.get(DimensionPermissionData.class, dimensionData.getUserId());
					if (existing != null) {
						// Set union, so adding a tuple again changes nothing. Example: stored
						// {{1,2}} plus {{3,4},{1,2}} stores {[1,2],[3,4]}.
						Set<ArrayList<Integer>> existingDimensions = dimensionConverter.apply(existing.getDimensionValue());
						if (existingDimensions == null) {
							existingDimensions = new HashSet<ArrayList<Integer>>();
						}
						Set<ArrayList<Integer>> newDimensions = dimensionConverter.apply(dimensionData.getDimensionValue());
						existingDimensions.addAll(newDimensions);
						existing.setDimensionValue(dimensionListToArrayConverter.apply(existingDimensions));
						session.update(existing);
					} else {
						session.save(dimensionData);
					}
					// Flushing inside the try surfaces database errors before commit; the finally
					// block rolls back whenever commit was not reached.
					session.flush();
				} catch (ConstraintViolationException e) {
					throw e;
				}
				session.getTransaction().commit();
			} finally {
				if (session.isOpen() && !session.getTransaction().wasCommitted()) {
					session.getTransaction().rollback();
				}
			}
		}
	}

	@Override
	public void deletePermission(IPermissionData data) {
		if (data instanceof DimensionPermissionData) {
			DimensionPermissionData dimensionData = (DimensionPermissionData) data;
			Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
			session.beginTransaction();
			try {
				try {
					DimensionPermissionData existing = (DimensionPermissionData) session.get(DimensionPermissionData.class, dimensionData.getUserId());
					if (existing != null) {
						Set<ArrayList<Integer>> existingDimensions = dimensionConverter.apply(existing.getDimensionValue());
						Set<ArrayList<Integer>> newDimensions = dimensionConverter.apply(dimensionData.getDimensionValue());
						// Tuples that are not stored are ignored; with no stored row, the
						// transaction is committed with no change.
						existingDimensions.removeAll(newDimensions);
						existing.setDimensionValue(dimensionListToArrayConverter.apply(existingDimensions));
						session.update(existing);
					}
					session.flush();
				} catch (ConstraintViolationException e) {
					throw e;
				}
				session.getTransaction().commit();
			} finally {
				if (session.isOpen() && !session.getTransaction().wasCommitted()) {
					session.getTransaction().rollback();
				}
			}
		}
	}

	@Override
	public void setPermissionData(IPermissionData data) {
		this.data = data;
	}
	
	@Override
	public DimensionPermissionData getPermissionData() {
		return (DimensionPermissionData) data;
	}
	
	@Override
	public ActorType getActorType() {
		return ActorType.USER;
	}
	
	@Override
	public void doInit(String user, int roleId, boolean isForValidation){
		// Stored data is loaded only outside validation mode and with a known user; otherwise the
		// data from setPermissionData stays. roleId is not used.
		if(!isForValidation && user != null) {
			data = getPermissionForUser(user);
		}
		// Read on every path, so setConfigurationMap must be called before doInit.
		dimensions = (Set)configurationMap.get(DIMENSION_KEY);
	}
	
	public Set<String> getDimensionConfiguration() {
		return Collections.unmodifiableSet(dimensions);
	}
	
	public static boolean isDimensionFilterNullOrEmpty(DimensionPermissionData data) {
		boolean result = false;
		// True for no data, no array or zero rows; a single empty row still counts as non-empty.
		if(data == null || data.getDimensionValue() == null || data.getDimensionValue().length == 0) {
			result = true;
		}
		return result;
	}
}
