/*
 * Adapts Rubix queries to an Insta service over a Thrift client, turning string-id mapping and
 * bin-time lookups into calls on instaClient and wrapping each TException in an
 * IllegalStateException. Aggregate and timeseries requests both pass through the ten-argument
 * getData, which converts the tuple filter arrays to lists, copies the dimension filter and
 * narrows the GMsFBs to the selected dimensions. It then hands off to the abstract
 * getAggregateData or getTimeseriesData that a subclass supplies. Subclasses must assign transport
 * and instaClient before use, because close, ping and the Insta-backed methods dereference them
 * without a null check.
 */
package com.welmerix.rubix.dao;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.configuration.Granularity;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.util.Utility;

import insta.InstaService;
import insta.messages.DistributionInfo;
import insta.messages.OptionalParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.mail.MethodNotSupportedException;

import netreflex.messages.MF;
import netreflex.messages.Service;
import netreflex.messages.StringNameType;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAdapter extends BaseAdapter {

	protected static Logger logger = LoggerFactory.getLogger(AbstractAdapter.class);
	/**
	 * Assigned by subclasses; close() calls close on it directly, so it must be set before close()
	 * runs.
	 */
	protected TTransport transport = null;
	/**
	 * Thrift client that every Insta-backed method here calls; subclasses are expected to create
	 * it over transport.
	 */
	protected InstaService.Client instaClient = null;
	
	
	@Override
	public void close() {
		logger.info("closing transport for {} on port {}", RubixProperties.PSHost.getValue(), RubixProperties.PSPort.getValue());
		transport.close();
	}

	/**
	 * Wraps the single name in a one-element list and delegates to the list overload, so callers
	 * get an unchecked IllegalStateException instead of a checked TException.
	 */
	@Override
	public Map<String, Integer> generateAndPersistString2IdMapping(
			Object typeId, String name) {
		List<String> names = new ArrayList<String>();
		names.add(name);
		Map<String, Integer> map = null; 
		try {
			map = generateAndPersistString2IdMapping(typeId, names);
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
		return map;
	}
	
	/**
	 * Picks one of three Insta calls by configuration: the XML call when
	 * XmlBasedStringIdMappingEnabled is true, which takes typeId as a raw string. Otherwise typeId
	 * must be the exact name of a StringNameType constant, or valueOf throws
	 * IllegalArgumentException, and UseIdNameNoReserveAPI chooses the no-reserve call. A typeId
	 * that is not a String fails the cast in every branch.
	 */
	protected Map<String, Integer> generateAndPersistString2IdMapping(
			Object typeId, List<String> names) throws TException {
			if (RubixProperties.XmlBasedStringIdMappingEnabled.getBooleanValue())
				return instaClient.generateAndPersistString2IdMappingXML((String)typeId, names);
			else {
				if(RubixProperties.UseIdNameNoReserveAPI.getBooleanValue())
					return instaClient.generateAndPersistString2IdMappingNoReserve(StringNameType.valueOf((String) typeId), names);
				else
					return instaClient.generateAndPersistString2IdMapping(StringNameType.valueOf((String) typeId), names);
			}

	}
	
	/**
	 * Takes a List filter, so it overloads rather than implements the int[] getDimensionList
	 * declared in BaseAdapter; this overload always fails with a TException wrapping
	 * MethodNotSupportedException.
	 */
	public Table getDimensionList(long startTime, long endTime, TimeGranularity timeGranularity, GMsFBs gmf, List<Integer> dimensionFilter, String binClassType) throws TException{
		throw new TException(new MethodNotSupportedException("This method is not supported for adapter " +  this.getClass().getSimpleName()));
	}

	@Override
	public Table getAggregate(GMsFBs gmf, long startTime, long endTime,
			int[][] tupleFilters, int[] dimensionFilter,
			DistributionInfo distributionInfo, TimeGranularity timeGranularity) {
		return getData(gmf, startTime, endTime, tupleFilters, dimensionFilter, distributionInfo, timeGranularity, true);
	}

	/**
	 * Passes jobTime 0 and aggrInterval -1; getData treats jobTime 0 as no job time when choosing
	 * its log message.
	 */
	private Table getData(GMsFBs gmf, long startTime, long endTime, int[][] tupleFilters, 
			int[] dimensionFilter, DistributionInfo distributionInfo, TimeGranularity timeGranularity, boolean isAggregate) {

		return getData(gmf, startTime, endTime, tupleFilters, dimensionFilter, distributionInfo, timeGranularity, isAggregate, 0, -1);
	}
	
	/**
	 * With a null granularity, asks Insta for every SE class and keeps the latest first-bin time,
	 * skipping classes that report -1; for example 100, -1 and 250 give 250. With a granularity,
	 * its name is used as the bin class and any negative result becomes -1.
	 */
	@Override
	public long getFirstBinPersistedTime(TimeGranularity timeGranularity, Service service) {
		try {
			String[] classes = ConfigFactory.getInstance().getSEClasses();
			// Returns -1 before any Insta call when no SE classes are configured, even if a
			// granularity was given.
			if(classes == null || classes.length == 0) {
				return -1;
			}
			long firstBinTime = Long.MIN_VALUE;
			long tempBinTime;
			if (timeGranularity == null) {
			   	for (String aClass : classes){
			   		tempBinTime = instaClient.firstBinPersistedTime(service, aClass);
			   		if (tempBinTime != -1) 
			   			firstBinTime = Math.max(tempBinTime,firstBinTime);
			    }
			   	
				// Long.MIN_VALUE surviving the loop means every class reported -1.
				if(firstBinTime == Long.MIN_VALUE) {
					firstBinTime =  -1;
				}
				
				return firstBinTime;
			} else {
				firstBinTime = instaClient.firstBinPersistedTime(service, timeGranularity.getName());
				if(firstBinTime < 0) {
					firstBinTime = -1;
				}
				return firstBinTime;
			}
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Uses the plain Insta call when DefaultAggregationInterval is -1, otherwise the V variant
	 * with that interval passed in OptionalParams; any negative result is normalised to -1.
	 */
	@Override
	public long getFirstBinPersistedTime(String binClass, Service service){
		try{
			long firstBinTime = Long.MIN_VALUE;
			if (-1 == RubixProperties.DefaultAggregationInterval.getIntValue()) {
				firstBinTime = instaClient.firstBinPersistedTime(service, binClass);
			} else {
				OptionalParams opParams = new OptionalParams();
				opParams.setAggrInterval(RubixProperties.DefaultAggregationInterval.getIntValue());
				firstBinTime = instaClient.firstBinPersistedTimeV(service, binClass, opParams);
			}
			if(firstBinTime < 0) {
				firstBinTime = -1;
			}
			return firstBinTime;
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
		
	}
	
	/**
	 * Mirrors the first-bin lookup by bin class, using the last-bin Insta calls.
	 */
	@Override
	public long getLastBinPersistedTime(String binClass, Service service) {
		
		try{
			long lastBinTime = Long.MAX_VALUE;;
			if (-1 == RubixProperties.DefaultAggregationInterval.getIntValue()) {
				lastBinTime = instaClient.lastBinPersistedTime(service, binClass);
			} else {
				OptionalParams opParams = new OptionalParams();
				opParams.setAggrInterval(RubixProperties.DefaultAggregationInterval.getIntValue());
				lastBinTime = instaClient.lastBinPersistedTimeV(service, binClass, opParams);
			}
			
			if(lastBinTime < 0) {
				lastBinTime = -1;
			}
			return lastBinTime;
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	/**
	 * With a null granularity, keeps the earliest last-bin time across SE classes, skipping -1
	 * replies; for example 300, -1 and 200 give 200. As above, an empty SE class list returns -1
	 * before any call.
	 */
	@Override
	public long getLastBinPersistedTime(TimeGranularity timeGranularity, Service service) {
		try {
			String[] classes = ConfigFactory.getInstance().getSEClasses();
			if(classes == null || classes.length == 0) {
				return -1;
			}
			long lastBinTime = Long.MAX_VALUE;
			long tempBinTime;
			if (timeGranularity == null) {
				for (String aClass : classes){
			   		tempBinTime = instaClient.lastBinPersistedTime(service, aClass);
			   		if (tempBinTime != -1) 
			   			lastBinTime = Math.min(tempBinTime,lastBinTime);
			    }
			   	
				// Long.MAX_VALUE surviving the loop means no class gave a time.
				if(lastBinTime == Long.MAX_VALUE) {
					lastBinTime =  -1;
				}
				
				return lastBinTime;
			} else {
				lastBinTime = instaClient.lastBinPersistedTime(service, timeGranularity.getName());
				if(lastBinTime < 0) {
					lastBinTime = -1;
				}
				return lastBinTime;
			}	
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public Table getTimeseries(GMsFBs gmf, long startTime, long endTime,
			int[][] tupleFilters, int[] dimensionFilter,
			DistributionInfo distributionInfo, TimeGranularity timeGranularity, long jobTime, long aggrInterval) {
		return getData(gmf, startTime, endTime, tupleFilters, dimensionFilter, distributionInfo, timeGranularity, false, jobTime, aggrInterval);
	}
	
	/**
	 * Keeps only the dimensions whose filter entry is exactly 1, in the order of
	 * gmf.getDimensions(), and carries over measures, filter, bin and bin source; for example
	 * dimensions a, b, c with filter 1, 0, 1 keep a and c. dimensionFilter needs at least one
	 * entry per dimension or the index runs past its end.
	 */
	protected GMsFBs getGMFFilteredBy(int[] dimensionFilter,
			GMsFBs gmf, TimeGranularity timeGranularity) {
		//create new gmf based on dimensionFilter
		Collection<IDimension> dimensionNames = new ArrayList<IDimension>();
		int i = 0;
		for (IDimension dim : gmf.getDimensions()){
			if (dimensionFilter[i++] == 1)
				dimensionNames.add(dim);
		}
		Granularity tempGran = new Granularity("tempGranularity", dimensionNames);
		tempGran.setTimeGranularity(timeGranularity);
		gmf = new GMsFBs("tempGMF", tempGran, gmf.getMeasures(), gmf.getFilter(), gmf.getBin(), gmf.getBinSource());
		return gmf;
	}
	/**
	 * Uses a getClosestTimeStamp call as the liveness check: a TException yields false, while any
	 * other exception is rethrown as IllegalStateException.
	 */
	@Override
	protected boolean ping() {
		try{
			instaClient.getClosestTimeStamp(System.currentTimeMillis());
			return true;
		}
		catch(TException e){
			logger.error("Exception while doing ping", e);
			return false;
		}
		catch(Exception e){
			throw new IllegalStateException("Got unrecoverable exception while doing ping ",e);
		}
	}


	/**
	 * Delegates to the Insta lookup and rewraps TException as IllegalStateException.
	 */
	@Override
	public Map<Integer, String> retrieveId2StringMapping(Object typeId, List<Integer> ids) {
		Map<Integer, String> map = null;
		try {
			map = retrieveId2StringMappingFromInsta(typeId, ids);
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
		return map;
	}
	
	/**
	 * The XML call takes typeId as a raw string; otherwise it must name a StringNameType constant.
	 * Unlike string-to-id mapping, there is no no-reserve choice here.
	 */
	protected Map<Integer, String> retrieveId2StringMappingFromInsta(Object typeId, List<Integer> ids) throws TException {
			if (RubixProperties.XmlBasedStringIdMappingEnabled.getBooleanValue())
				return instaClient.retrieveId2StringMappingXML((String)typeId, ids);
			else
				return instaClient.retrieveId2StringMapping(StringNameType.valueOf((String) typeId), ids);
	}
	
	
	/**
	 * granularity and gmfTimeGran are read from the caller's gmf before it is replaced by the
	 * filtered copy, so the subclass receives the original granularity name and time granularity
	 * alongside the narrowed GMsFBs.
	 */
	protected Table getData(GMsFBs gmf, long startTime, long endTime,
			int[][] tupleFilters, int[] dimensionFilter,
			DistributionInfo distributionInfo, TimeGranularity timeGranularity,
			boolean isAggregate, long jobTime, long aggrInterval) {

		List<MF> mfList = new ArrayList<MF>();
		for (IMeasure measure : gmf.getMeasures()) {
			mfList.add(new MF(measure.getName(), gmf.getFilter().getName()));
		}
		String granularity = gmf.getGranularity().getName();
		TimeGranularity gmfTimeGran = gmf.getTimeGranularity();
		// The else binds to the inner jobTime test, so nothing from this pair is logged when info
		// logging is off.
		if(logger.isInfoEnabled())
			if(jobTime == 0)
				logger.info("getting data for bin type {} using granularity {} and {} from {} to  {} on gran {} with dimension filter {} with {} for ", gmf.getBinSource(), granularity, mfList, Utility.humanReadableTimeStamp(startTime), Utility.humanReadableTimeStamp(endTime), aggrInterval, Arrays.toString(dimensionFilter), distributionInfo);
			else
				logger.info("getting data for bin type {} using granularity {} and {} from {} to {}, jobtime {} on gran {} with dimension filter {} with  {} ", gmf.getBinSource(), granularity, mfList, Utility.humanReadableTimeStamp(startTime), Utility.humanReadableTimeStamp(endTime), Utility.humanReadableTimeStamp(jobTime), aggrInterval, Arrays.toString(dimensionFilter), distributionInfo);
		if(logger.isInfoEnabled()){
                       logger.info(Utility.toString(tupleFilters));
                }
		Table table = null;

		// Each row of tupleFilters becomes a list in the same order; for example {{1,2},{3}}
		// becomes [[1,2],[3]].
		List<List<Integer>> tuples = new ArrayList<List<Integer>>(
				tupleFilters.length);
		for (int i = 0; i < tupleFilters.length; i++) {
			List<Integer> ids = new ArrayList<Integer>(tupleFilters[i].length);
			for (int j = 0; j < tupleFilters[i].length; j++) {
				ids.add(tupleFilters[i][j]);
			}
			tuples.add(ids);
		}
		// Copies one entry per dimension of the unfiltered gmf, dropping extra entries; this must
		// run before gmf is replaced below, since the filtered copy can have fewer dimensions.
		List<Integer> dimFilter = new ArrayList<Integer>();
		for (int i = 0; i < gmf.getDimensions().size() ; i++) {
			dimFilter.add(dimensionFilter[i]);
		}

		gmf = getGMFFilteredBy(dimensionFilter, gmf, timeGranularity);
		// isAggregate selects the subclass hook; only the timeseries hook also gets the original
		// time granularity, the job time and the aggregation interval.
		try {
			table = isAggregate ? getAggregateData(startTime, endTime, gmf, granularity, mfList, tuples, dimFilter, distributionInfo, timeGranularity) : 
				getTimeseriesData(startTime, endTime, gmf, granularity, mfList, tuples, dimFilter, distributionInfo, timeGranularity, gmfTimeGran, jobTime, aggrInterval);
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
		logger.info("returned table of size {}", table.getNumberOfRecords());
		if(logger.isDebugEnabled())
			logger.debug("Table: {}", table);
		
		return table;
	}
	
	/**
	 * Concrete adapters implement these two hooks and receive gmf already narrowed by
	 * getGMFFilteredBy and the filters already converted to lists.
	 */
	protected abstract Table getAggregateData(long startTime, long endTime, GMsFBs gmf, String granularity, List<MF> mfList, List<List<Integer>> tuples, List<Integer> dimFilter, DistributionInfo distributionInfo, TimeGranularity timeGranularity) throws TException;
	protected abstract Table getTimeseriesData(long startTime, long endTime, GMsFBs gmf, String granularity, List<MF> mfList, List<List<Integer>> tuples, List<Integer> dimFilter, DistributionInfo distributionInfo, TimeGranularity timeGranularity, TimeGranularity gmfTimeGran, long jobTime, long aggrInterval) throws TException;


}
