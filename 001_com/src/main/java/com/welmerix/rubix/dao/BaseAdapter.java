/*
 * Defines the data-access contract for Rubix adapters together with static helpers that create and
 * release them. borrowConnection instantiates the class named by the DSAdaptor property through
 * reflection, and returnConnection closes that instance. A commons-pool GenericObjectPool is
 * configured from the Adapter* properties when the class loads, with PoolableDAOFactory as its
 * factory. Concrete adapters supply close, ping, the aggregate and timeseries queries, id-string
 * mapping and the bin-time lookups.
 */
package com.welmerix.rubix.dao;

import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.IDimension;

import insta.messages.DistributionInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import netreflex.messages.Service;

import org.apache.commons.pool.impl.GenericObjectPool;

public abstract class BaseAdapter {
	
	private static GenericObjectPool pool;
	
	static {
		// Built once in the static initializer, so an error reading any of these properties fails
		// class initialization and every later use of BaseAdapter in the same class loader.
		pool = new GenericObjectPool(
		        new PoolableDAOFactory(),
		        RubixProperties.AdapterMaxActive.getIntValue(),
		        RubixProperties.AdapterWhenExhaustedAction.getByteValue(),
		        RubixProperties.AdapterMaxWait.getIntValue(),
		        RubixProperties.AdapterMaxIdle.getIntValue(),
		        RubixProperties.AdapterMinIdle.getIntValue(),
		        RubixProperties.AdapterTestOnBorrow.getBooleanValue(),
		        RubixProperties.AdapterTestOnReturn.getBooleanValue(),
		        RubixProperties.AdapterTimeBetweenEvictionRunsMillis.getIntValue(),
		        RubixProperties.AdapterNumTestsPerEvictionRun.getIntValue(),
		        RubixProperties.AdapterMinEvictableIdleTimeMillis.getIntValue(),
		        RubixProperties.AdapterTestWhileIdle.getBooleanValue(),
		        RubixProperties.AdapterSoftMinEvictableIdleTimeMillis.getIntValue(),
		        RubixProperties.AdapterLifo.getBooleanValue());
	}
	
	// creates a fresh adapter instance rather than taking one from the pool
	public static BaseAdapter borrowConnection() {
		// Any Throwable raised while creating the adapter, including an Error, is rewrapped as
		// IllegalStateException.
		try{
		return BaseAdapter.getNewConnection();
		}
		catch (Throwable t){
			throw new IllegalStateException("Got Error while borrowing object from pool",t);
		}
	}
	
	/**
	 * The configured class must be a BaseAdapter subclass with an accessible no-argument
	 * constructor. An unknown class name gives IllegalArgumentException; any other failure,
	 * including a failed cast, gives IllegalStateException.
	 */
	private static BaseAdapter getNewConnection(){
		try{
			Class adaptor = Class.forName(RubixProperties.DSAdaptor.getValue());
			return (BaseAdapter) adaptor.newInstance();
		}
		catch(ClassNotFoundException e){
			throw new IllegalArgumentException("Incorrect DAO Adaptor " + RubixProperties.DSAdaptor.getValue(), e);
		}
		catch(Exception e){
			throw new IllegalStateException("Got Error while creating object for " + RubixProperties.DSAdaptor.getValue(), e);
		}
	}
	
	// closes the adapter instead of handing it back to the pool
	public void returnConnection(){
		// Failures from close are rewrapped as IllegalStateException.
		try{
		close();
		}
		catch(Exception e){
			throw new IllegalStateException("Got Error while returning object to pool", e);
		}
	}
	
	public abstract void close();
	
	/**
	 * Package-private liveness check; the AbstractAdapter version returns false when the Insta
	 * call throws a TException.
	 */
	abstract boolean ping();
	
	
	public abstract Table getDimensionList(long startTime, long endTime, TimeGranularity timeGranularity, GMsFBs gmf, int[] dimensionFilter, String binClassType, Collection<Map<IDimension, Integer>> dimensionMaps);
	
	public abstract Table getAggregate(GMsFBs gmf, long startTime,
			long endTime, int[][] tupleFilters, int[] dimensionFilter,
			DistributionInfo distributionInfo, TimeGranularity timeGranularity);

	public abstract Table getTimeseries(GMsFBs gmf, long startTime,
			long endTime, int[][] tupleFilters, int[] dimensionFilter,
			DistributionInfo distributionInfo, TimeGranularity timeGranularity, long jobTime, long aggrInterval);
	
	public abstract Map<Integer, String> retrieveId2StringMapping(Object typeId, List<Integer> ids);

	public abstract Map<String, Integer> generateAndPersistString2IdMapping(
			Object typeId, String name);
	
	/**
	 * In AbstractAdapter these bin-time lookups return -1 when no time is known.
	 */
	@Deprecated
	public abstract long getFirstBinPersistedTime(TimeGranularity timeGranularity, Service service);
	
	@Deprecated
	public abstract long getLastBinPersistedTime(TimeGranularity timeGranularity, Service service);
	@Deprecated
	public abstract long getFirstBinPersistedTime(String binClass, Service service);
	@Deprecated
	public abstract long getLastBinPersistedTime(String binClass, Service service);
	
	public abstract Map<String, Map<Long, Interval>> getAllBinSourcesForBinClass(String binSource);
	
	public abstract Map<String, Map<Long, Interval>> getAllBinSourcesForBinClassActual(String binSource);
}
