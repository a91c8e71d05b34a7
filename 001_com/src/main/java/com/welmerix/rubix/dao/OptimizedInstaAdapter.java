package com.welmerix.rubix.dao;

import com.welmerix.TCustomSocket;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.cds.TimeseriesTableImpl;
import com.welmerix.rubix.configuration.Bin;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.insta.BreakInstaQueryException;
import com.welmerix.rubix.insta.InstaTaskExecutor;
import com.welmerix.rubix.insta.RedirectInstaQueryException;
import com.welmerix.rubix.insta.TaskExecutor;
import com.welmerix.rubix.util.PriorityCallable;
import com.welmerix.rubix.util.Utility;

import insta.InstaService;
import insta.messages.BinType;
import insta.messages.DistributionInfo;
import insta.messages.GenericTrafficVal;
import insta.messages.OptionalParams;
import insta.messages.TimeSeriesVal;
import insta.messages.TupleVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import netreflex.messages.MF;
import netreflex.messages.OpCodes;
import netreflex.messages.Service;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransportException;
import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclass of InstaAdapter whose query methods submit their Insta calls to InstaTaskExecutor
 * instead of calling the client directly; each instance carries its own priority, retry settings
 * and redirect flag.
 */
public class OptimizedInstaAdapter extends InstaAdapter {
	
	/**
	 * Priority given to every PriorityCallable this adapter submits: 1 in scheduler sessions, 10
	 * otherwise, set once in init.
	 */
	private int queryPriority;
	/**
	 * Retry interval in milliseconds handed to executeTask, read from the scheduler or the UI
	 * property set.
	 */
	private long retryInterval;
	/**
	 * Retry count passed to executeTask with each task.
	 */
	private int noOfRetries;
	/**
	 * Exponential backoff factor passed to executeTask together with retryInterval and
	 * noOfRetries.
	 */
	private int backoffFactor;
	/**
	 * Obtained from InstaTaskExecutor.getInstance() in init; each redirect adapter fetches it the
	 * same way.
	 */
	private TaskExecutor executor;
	/**
	 * Whether a RedirectInstaQueryException may be followed. It starts from the
	 * IsInstaQueryRedirectEnabled property; redirect branches clear it for a local rerun and set
	 * it back to true in their finally blocks. It is a plain instance field, so every call on this
	 * adapter sees the cleared value until it is restored.
	 */
	private boolean redirectInstaQuery;
	
	private static Logger logger = LoggerFactory.getLogger(OptimizedInstaAdapter.class);

	/**
	 * The implicit no-argument InstaAdapter constructor runs first; this one only adds the
	 * executor settings.
	 */
	public OptimizedInstaAdapter() throws TTransportException {
		init();
	}
	
	/**
	 * Opens an adapter on the host and port named by a redirect. It is private and used only by
	 * the redirect branches, which close it in their finally blocks.
	 */
	private OptimizedInstaAdapter(String psHost, int psPort) throws TTransportException {
		super(psHost, psPort);
		logger.info("creating socket for {} on port {}", psHost, psPort);
		// A new socket replaces the inherited transport, and a binary-protocol client is built
		// over it, so this adapter talks only to the redirect host.
		TCustomSocket socket = new TCustomSocket(psHost, psPort);
		socket.setKeepAlive(RubixProperties.ThriftKeepAlive.getBooleanValue());
		transport = socket;
		instaClient = new InstaService.Client(new TBinaryProtocol(transport));
		// The transport is opened before init runs. A failed connect throws TTransportException
		// out of the constructor, and because the constructor is called before the caller's try,
		// no finally block ever sees a half-built adapter.
		transport.open();
		init();
	}
	
	/**
	 * Chooses priority and retry settings by session type: scheduler sessions get priority 1 and
	 * the Scheduler* properties, all other sessions get priority 10 and the UI* properties. Both
	 * constructors call this last, so the fields are set before any query can run.
	 */
	private void init() {
		if(Utility.isSchedulerSession()) {
			queryPriority = 1;
			retryInterval = RubixProperties.SchedulerInstaQueryfetchTaskRetryIntervalInMillis.getLongValue();
			noOfRetries = RubixProperties.SchedulerInstaQueryfetchTaskNoOfRetries.getIntValue();
			backoffFactor = RubixProperties.SchedulerExponentialBackoffFactor.getIntValue();
		}
		else {
			queryPriority = 10;
			retryInterval = RubixProperties.UIInstaQueryfetchTaskRetryIntervalInMillis.getLongValue();
			noOfRetries = RubixProperties.UIInstaQueryfetchTaskNoOfRetries.getIntValue();
			backoffFactor = RubixProperties.UIExponentialBackoffFactor.getIntValue();
		}
		// Read afresh for each adapter, so while this property is enabled a redirect adapter can
		// itself follow a further redirect.
		redirectInstaQuery = RubixProperties.IsInstaQueryRedirectEnabled.getBooleanValue();
		executor = InstaTaskExecutor.getInstance();
	}
	
	/**
	 * Fetches the dimension tuples for one start time and returns them as one flat list, together
	 * with the next timestamp Insta reports. A null reply becomes a checked TException rather than
	 * an empty list, unlike the aggregate and timeseries queries, which return empty tables.
	 */
	@Override
	protected DimensionList _getDimensionList(final long startTime, final GMsFBs gmf, final List<Integer> dimensionFilter, final String binClassType)
			throws TException {
		TupleVal traffic = null;
		try {
			// The callable runs getNewTupleListFromInsta with the name of the GMF's granularity.
			// The final false is the flag the three data queries pass, while the metadata lookups
			// further down pass true.
			traffic = executor.executeTask(new PriorityCallable<TupleVal>(
					queryPriority, new Callable<TupleVal>() {
						
						@Override
						public TupleVal call() throws Exception {
							return getNewTupleListFromInsta(startTime, binClassType, gmf.getGranularity().getName(), dimensionFilter);
						}
					}, this), retryInterval,
					noOfRetries, backoffFactor, false);
		} catch (BreakInstaQueryException e) {
			// A break request is neither retried nor redirected; it is logged and surfaces as an
			// unchecked IllegalStateException.
			logger.error("Break Query Request revceived from insta ", e);
			throw new IllegalStateException(e);
		} catch(RedirectInstaQueryException e) {
			// A redirect names another host. A temporary adapter is opened there and is always
			// closed in the finally block. If the redirected query fails for any reason, the same
			// query starts over once on this adapter with a fresh retry cycle; that run follows no
			// further redirect, which ends the query instead. A connection failure
			// while opening the redirect adapter is thrown from inside this catch block, so the
			// sibling catch clauses do not see it and it leaves the method as a TException.
			if(!redirectInstaQuery) {
				throw new IllegalStateException(e);
			}
			OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
			try {
				return instaAdapter._getDimensionList(startTime, gmf, dimensionFilter, binClassType);
			} catch(Exception ex) {
				redirectInstaQuery = false;
				return _getDimensionList(startTime, gmf, dimensionFilter, binClassType);
			} finally {
				if(instaAdapter != null) {
					instaAdapter.close();
				}
				// Restored to true even when the local rerun also failed, so the next call on this
				// adapter may follow redirects again.
				redirectInstaQuery = true;
			}
		} catch (Exception e) {
			// Any other failure from the executor is wrapped in IllegalStateException, so callers
			// see TException only from the null check below or from opening a redirect adapter.
			throw new IllegalStateException(e);
		}
		// Reached only with a reply from this adapter's own executor run, because the redirect
		// branch always returns or throws before this point.
		if (traffic == null) {
			OptimizedInstaAdapter.logger
					.warn("Traffic is null. Check if data is available in store for GMF {}, startTime "
							+ "{} with dimension filter {}",new Object[] {gmf.getName(), Utility.humanReadableTimeStamp(startTime),
							dimensionFilter});
			throw new TException("Traffic is null. Check if data is available in store for GMF "
							+ gmf.getName()+ ", startTime "
							+ Utility.humanReadableTimeStamp(startTime)+ "with dimension filter "
							+ dimensionFilter);
		} 
		List<List<Integer>> returnedTupleList = new ArrayList<List<Integer>>();
		// Tuples from every timestamp are concatenated in the map's iteration order, with
		// duplicates kept and time keys dropped. Example: {t1:[[1,2]], t2:[[3,4],[1,2]]} yields
		// three tuples.
		for(Map.Entry<Long, List<List<Integer>>> tupleList : traffic.getTimeTupleList().entrySet()) {
			returnedTupleList.addAll(tupleList.getValue());
		}
		return new DimensionList(traffic.getNextTimeStamp(), returnedTupleList);
	}
	
	/**
	 * Fetches aggregated measures for a time range and a set of tuples and builds an AggrTableImpl
	 * from them. The measure type drives both the operation sent to Insta and which value array is
	 * read back. When Insta returns no traffic, the result is an empty table sized 0 rather than
	 * an error.
	 */
	@Override
	protected Table getAggregateData(final long startTime, final long endTime,
			final GMsFBs gmf, final String granularity, final List<MF> mfList,
			final List<List<Integer>> tuples, final List<Integer> dimensionFilter, final DistributionInfo distributionInfo, TimeGranularity timeGranularity) throws TException {
		
		AggrTableImpl table = null;
		// Start of the elapsed-time log written after a successful fetch; failures leave by
		// exception before the time is logged.
		long start = System.currentTimeMillis() ;
		// Double measures are combined with SUM and any other type with OR. The same flag later
		// selects getDoubleValues or getByteArrayValues, so the two choices stay in step.
		boolean isDoubleDataType = Utility.isDoubleDataType(gmf.getMeasures());
		final OpCodes opCode = isDoubleDataType?OpCodes.SUM:OpCodes.OR;
		final OptionalParams opParams = new OptionalParams();
		// The GMF's bin source is sent as the bin type in OptionalParams; getTimeseriesData sets
		// the same value.
		opParams.setBinType(gmf.getBinSource());
		GenericTrafficVal traffic = null; 
		try {
			// Same executor call shape as _getDimensionList: priority, retry interval, retry
			// count, backoff factor and false.
			traffic = executor.executeTask(new PriorityCallable<GenericTrafficVal>(queryPriority,
					new Callable<GenericTrafficVal>() {

						@Override
						public GenericTrafficVal call() throws Exception {
							// The opcode and opParams are fixed before submission, so the callable
							// sends the same request each time the executor invokes it.
							return getAggregatedDataFromInsta(startTime, endTime, granularity, mfList, tuples, dimensionFilter, distributionInfo, opCode, opParams);
						}
					}, this), retryInterval,
					noOfRetries, backoffFactor, false);
		} catch (BreakInstaQueryException e) {
			logger.error("Break Query Request revceived from insta ", e);
			throw new IllegalStateException(e);
		} catch(RedirectInstaQueryException e) {
			// Redirect handling matches _getDimensionList. The redirect adapter performs the whole
			// call, including building the table, and one local rerun follows if that fails.
			if(!redirectInstaQuery) {
				throw new IllegalStateException(e);
			}
			OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
			try {
				return instaAdapter.getAggregateData(startTime, endTime, gmf, granularity, mfList, tuples, dimensionFilter, distributionInfo, timeGranularity);
			} catch(Exception ex) {
				redirectInstaQuery = false;
				return getAggregateData(startTime, endTime, gmf, granularity, mfList, tuples, dimensionFilter, distributionInfo, timeGranularity);
			} finally {
				if(instaAdapter != null) {
					instaAdapter.close();
				}
				redirectInstaQuery = true;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		OptimizedInstaAdapter.logger.info("Time taken to getAggregateData from PS {}", new Object[] {Utility.humanReadableTimeInterval(start, System.currentTimeMillis())}) ;
		if (traffic == null) {
			OptimizedInstaAdapter.logger
					.warn("Traffic is null. Check if data is available in store for GMF {}, startTime "
							+ "{}, endTime {} with dimension filter {} and following requestFilters ",new Object[] {gmf.getName(), Utility.humanReadableTimeStamp(startTime),
							Utility.humanReadableTimeStamp(endTime), dimensionFilter, tuples});
			// No traffic gives an empty table with zero rows, so callers receive a result rather
			// than an exception.
			table = new AggrTableImpl(startTime, endTime, gmf, 0);
		} else {
			// The table's row count is the number of tuples Insta returned.
			table = new AggrTableImpl(startTime, endTime, gmf,
						traffic.getTuples().size());
			if(isDoubleDataType)
				addAggregate(mfList, table, traffic, traffic.getDoubleValues(),isDoubleDataType);
			else 
				addAggregate(mfList, table, traffic, traffic.getByteArrayValues(),isDoubleDataType);
		} 
		return table;
	}

	/**
	 * Fetches per-interval measures for a time range and builds a TimeseriesTableImpl through
	 * addTimeSeries. An aggrInterval of -1 makes the GMF granularity the interval sent to Insta.
	 */
	@Override
	protected Table getTimeseriesData(final long startTime, final long endTime, 
			final GMsFBs gmf, final String granularity, final List<MF> mfList,
			final List<List<Integer>> tuples, final List<Integer> dimensionFilter, final DistributionInfo distributionInfo, TimeGranularity timeGranularity, final TimeGranularity gmfTimeGran, final long jobTime, final long aggrInterval) throws TException {
		
		TimeseriesTableImpl table = null;
		long start = System.currentTimeMillis() ;
		OptionalParams opParams = new OptionalParams();
		opParams.setBinType(gmf.getBinSource());
		TimeSeriesVal traffic = null;
		try {
			traffic = executor.executeTask(new PriorityCallable<TimeSeriesVal>(queryPriority,
					new Callable<TimeSeriesVal>() {

						@Override
						public TimeSeriesVal call() throws Exception {
							// Example: aggrInterval -1 with a GMF granularity of 300 sends 300,
							// and aggrInterval 3600 sends 3600. The value is narrowed to int for
							// the Insta call.
							return getTimeseriesHelper(startTime, endTime,
									granularity, mfList,tuples,(int)(aggrInterval==-1?gmfTimeGran.getGranularity():aggrInterval),dimensionFilter,opParams,jobTime,distributionInfo);
						}
					}, this), retryInterval,
					noOfRetries, backoffFactor, false);
		} catch (BreakInstaQueryException e) {
			logger.error("Break Query Request revceived from insta ", e);
			throw new IllegalStateException(e);
		} catch(RedirectInstaQueryException e) {
			if(!redirectInstaQuery) {
				throw new IllegalStateException(e);
			}
			// Of all the redirect branches, only this one logs the target host and port before
			// connecting.
			logger.debug("Redirecting Insta request to " + e.getHostIP() + ":" + e.getHostPort());
			OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
			try {
				return instaAdapter.getTimeseriesData(startTime, endTime, gmf, granularity, mfList, tuples, dimensionFilter, distributionInfo, timeGranularity, gmfTimeGran, jobTime, aggrInterval);
			} catch(Exception ex) {
				redirectInstaQuery = false;
				return getTimeseriesData(startTime, endTime, gmf, granularity, mfList, tuples, dimensionFilter, distributionInfo, timeGranularity, gmfTimeGran, jobTime, aggrInterval);
			} finally {
				if(instaAdapter != null) {
					instaAdapter.close();
				}
				redirectInstaQuery = true;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		OptimizedInstaAdapter.logger.info("Time taken to getTimeseriesData from PS {}", new Object[] {Utility.humanReadableTimeInterval(start, System.currentTimeMillis())}) ;
		if (traffic == null) {
			OptimizedInstaAdapter.logger
					.warn("Traffic is null. Check if data is available in store for GMF {}, startTime "
							+ "{}, endTime {} with dimension filter {} and following requestFilters ",new Object[] {gmf.getName(), Utility.humanReadableTimeStamp(startTime),
							Utility.humanReadableTimeStamp(endTime), dimensionFilter, tuples});
			// Zero-row table when no traffic came back, mirroring getAggregateData.
			table = new TimeseriesTableImpl(startTime, endTime, 0, gmf);
		}
		else {
			// addTimeSeries receives the original aggrInterval, which can still be -1, not the
			// value resolved for the Insta call.
			table = addTimeSeries(traffic, gmf, mfList, startTime, endTime, aggrInterval);
		}
		return table;
	}
	
	// query counts and timings are recorded around this method by the FirstBinLastBinStats aspect
	@Override
	public Map<String, Map<Long, Interval>> getAllBinSourcesForBinClass(String binClass) {
		// The outer catch handles the TException that a redirect adapter's constructor can throw;
		// failures from the executor itself are already wrapped inside.
		try {
			// An empty bin class returns null without contacting Insta.
			if (binClass.isEmpty()) {
				return null;
			}
			Map<String, Map<Long, Interval>> binSourceToTimeMap = new HashMap<String, Map<Long,Interval>>();
			List<BinType> binSources = null;
			
			try {
				// The fetch runs as an AllBinTypesFetch built with this adapter and the bin class,
				// and passes true, the flag the metadata lookups use.
				binSources = executor.executeTask(new PriorityCallable<List<BinType>>(
						queryPriority, new AllBinTypesFetch(this, binClass), this
						), retryInterval, noOfRetries, backoffFactor, true);
			} catch (BreakInstaQueryException e) {
				logger.error("Break Query Request revceived from insta ", e);
				throw new IllegalStateException(e);
			} catch (RedirectInstaQueryException e) {
				// The redirect rerun calls this public method on the new adapter, so the returned
				// map is built from the redirect host's bin types.
				if(!redirectInstaQuery) {
					throw new IllegalStateException(e);
				}
				OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
				try {
					return instaAdapter.getAllBinSourcesForBinClass(binClass);
				} catch(Exception ex) {
					redirectInstaQuery = false;
					return getAllBinSourcesForBinClass(binClass);
				} finally {
					if(instaAdapter != null) {
						instaAdapter.close();
					}
					redirectInstaQuery = true;
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Builds binType -> (aggregation interval -> time range). Example: binType X with
			// interval 3600, minTs 100 and maxTs 7200 stores X -> {3600 -> Interval(100, end)},
			// where end is what getNextTimeFromGranularity returns for 7200 and 3600.
			for(BinType binSource : binSources) {
				Long aggrInterval = binSource.getAggrInterval();
				// A zero minTs or maxTs drops that bin source from the map entirely.
				if(binSource.minTs == 0 || binSource.maxTs == 0) {
					continue;
				}
				long aggr = aggrInterval;
				// When Insta reports the default interval, the step for the end time is taken from
				// the bin class's configured time granularity instead.
				if(aggr == Controller.DEFAULT_AGGR_INTERVAL) {
					Bin bin = Bin.getBin(binClass);
					aggr = bin.getTimeGranularity().getGranularity();
				}
				// The range end is the value Utility.getNextTimeFromGranularity gives for maxTs
				// with that step and a fresh calendar, not maxTs itself.
				long maxTimeForAllBins = Utility.getNextTimeFromGranularity(binSource.maxTs, aggr, Utility.newCalendar());
				Map<Long, Interval> aggrIntervalToTimeMap = binSourceToTimeMap.get(binSource.binType);
				if(aggrIntervalToTimeMap == null) {
					aggrIntervalToTimeMap = new HashMap<Long, Interval>();
					binSourceToTimeMap.put(binSource.binType, aggrIntervalToTimeMap);
				}
				// The inner key is the interval as reported, even when the default was swapped for
				// the granularity above; a repeated binType and interval pair keeps the later
				// entry.
				aggrIntervalToTimeMap.put(aggrInterval, new Interval(binSource.minTs, maxTimeForAllBins));
			}
			// If every bin type was skipped, the result is an empty map, which differs from the
			// null returned for an empty bin class.
			return binSourceToTimeMap;
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Same map building as getAllBinSourcesForBinClass, but the bin types come from
	 * instaClient.getAllBinTypesActualTime. The outer catch takes any Exception, so an
	 * IllegalStateException raised inside, including one from a break or a disabled redirect, is
	 * wrapped a second time.
	 */
	@Override
	public Map<String, Map<Long, Interval>> getAllBinSourcesForBinClassActual(String binClass) {
		try {
			if (binClass.isEmpty()) {
				return null;
			}
			Map<String, Map<Long, Interval>> binSourceToTimeMap = new HashMap<String, Map<Long,Interval>>();
			List<BinType> binSources = null;
			
			try {
				binSources = executor.executeTask(new PriorityCallable<List<BinType>>(
						queryPriority, new Callable<List<BinType>>() {
							
							@Override
							public List<BinType> call() throws Exception {
								// The callable captures binClass directly, so the parameter must
								// stay effectively final.
								return instaClient.getAllBinTypesActualTime(binClass);
							}
						}, this
						), retryInterval, noOfRetries, backoffFactor, true);
			} catch (BreakInstaQueryException e) {
				logger.error("Break Query Request revceived from insta ", e);
				throw new IllegalStateException(e);
			} catch (RedirectInstaQueryException e) {
				if(!redirectInstaQuery) {
					throw new IllegalStateException(e);
				}
				OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
				try {
					return instaAdapter.getAllBinSourcesForBinClassActual(binClass);
				} catch(Exception ex) {
					redirectInstaQuery = false;
					return getAllBinSourcesForBinClassActual(binClass);
				} finally {
					if(instaAdapter != null) {
						instaAdapter.close();
					}
					redirectInstaQuery = true;
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Identical loop: zero timestamps are skipped, the default interval is replaced by the
			// bin class granularity for the end time, and the inner key stays as reported.
			for(BinType binSource : binSources) {
				Long aggrInterval = binSource.getAggrInterval();
				if(binSource.minTs == 0 || binSource.maxTs == 0) {
					continue;
				}
				long aggr = aggrInterval;
				if(aggr == Controller.DEFAULT_AGGR_INTERVAL) {
					Bin bin = Bin.getBin(binClass);
					aggr = bin.getTimeGranularity().getGranularity();
				}
				long maxTimeForAllBins = Utility.getNextTimeFromGranularity(binSource.maxTs, aggr, Utility.newCalendar());
				Map<Long, Interval> aggrIntervalToTimeMap = binSourceToTimeMap.get(binSource.binType);
				if(aggrIntervalToTimeMap == null) {
					aggrIntervalToTimeMap = new HashMap<Long, Interval>();
					binSourceToTimeMap.put(binSource.binType, aggrIntervalToTimeMap);
				}
				aggrIntervalToTimeMap.put(aggrInterval, new Interval(binSource.minTs, maxTimeForAllBins));
			}
			return binSourceToTimeMap;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Maps one name to an id by wrapping it in a one-element list and calling the list overload
	 * inside the executor task.
	 */
	@Override
	public Map<String, Integer> generateAndPersistString2IdMapping(
			final Object typeId, final String name) {
		// The outer catch exists for the TException that a redirect adapter's constructor can
		// throw.
		try {
			Map<String, Integer> map = null;
			final List<String> names = new ArrayList<String>();
			names.add(name);
			try {
				map = executor.executeTask(new PriorityCallable<Map<String, Integer>>(queryPriority,
						new Callable<Map<String, Integer>>() {
					
							@Override
							public Map<String, Integer> call() throws Exception {
								return generateAndPersistString2IdMapping(typeId, names);
							}
				}, this), retryInterval, noOfRetries, backoffFactor, true);
			} catch (BreakInstaQueryException e) {
				logger.error("Break Query Request revceived from insta ", e);
				throw new IllegalStateException(e);
			} catch (RedirectInstaQueryException e) {
				if(!redirectInstaQuery) {
					throw new IllegalStateException(e);
				}
				OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
				try {
					// The redirect adapter gets the single-name form and builds its own
					// one-element list.
					return instaAdapter.generateAndPersistString2IdMapping(typeId, name);
				} catch(Exception ex) {
					redirectInstaQuery = false;
					return generateAndPersistString2IdMapping(typeId, name);
				} finally {
					if(instaAdapter != null) {
						instaAdapter.close();
					}
					redirectInstaQuery = true;
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Returned unchanged from the executor.
			return map;
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns the service's first persisted bin time, either for one granularity or as the latest
	 * first-bin time over all configured classes, with -1 for no data.
	 */
	@Override
	public long getFirstBinPersistedTime(TimeGranularity timeGranularity, Service service) {
		try {
			String[] classes = ConfigFactory.getInstance().getSEClasses();
			// This check runs before the granularity test, so even a granularity query returns -1
			// when no classes are configured.
			if(classes == null || classes.length == 0) {
				return -1;
			}
			long firstBinTime = Long.MIN_VALUE;

			// Taking time granularity
			if(timeGranularity != null) {
				// With a granularity, a single Insta call using its name decides the answer and
				// the class list is not iterated; any negative reply becomes -1.
				try {
					firstBinTime = executor.executeTask(new PriorityCallable<Long>(
							queryPriority, new Callable<Long>() {
								
								@Override
								public Long call() throws Exception {
									return instaClient.firstBinPersistedTime(service, timeGranularity.getName());
								}
							}, this), retryInterval, noOfRetries, backoffFactor, true);
				} catch (BreakInstaQueryException e) {
					logger.error("Break Query Request revceived from insta ", e);
					throw new IllegalStateException(e);
				} catch (RedirectInstaQueryException e) {
					if(!redirectInstaQuery) {
						throw new IllegalStateException(e);
					}
					OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
					try {
						return instaAdapter.getFirstBinPersistedTime(timeGranularity, service);
					} catch(Exception ex) {
						redirectInstaQuery = false;
						return getFirstBinPersistedTime(timeGranularity, service);
					} finally {
						if(instaAdapter != null) {
							instaAdapter.close();
						}
						redirectInstaQuery = true;
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				if(firstBinTime < 0) {
					firstBinTime = -1;
				}
				return firstBinTime;
			}
			// Without a granularity, each configured class is queried and the latest first-bin
			// time wins. Example: classes returning 1000, -1 and 1500 give 1500; if every class
			// returns -1, Long.MIN_VALUE remains and -1 is returned.
			for(final String aClass : classes) {
				long tempBinTime = Long.MIN_VALUE;
				try {
					tempBinTime = executor.executeTask(new PriorityCallable<Long>(queryPriority,
							new Callable<Long>() {
								
								@Override
								public Long call() throws Exception {
									// Each class gets its own executor task and retry cycle, run
									// one after another.
									return instaClient.firstBinPersistedTime(service, aClass);
								}
							}, this), retryInterval, noOfRetries, backoffFactor, true);
				} catch (BreakInstaQueryException e) {
					logger.error("Break Query Request revceived from insta ", e);
					throw new IllegalStateException(e);
				} catch (RedirectInstaQueryException e) {
					if(!redirectInstaQuery) {
						throw new IllegalStateException(e);
					}
					// A redirect here reruns the whole method on the redirect adapter, covering
					// every class, and returns that result instead of finishing this loop.
					OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
					try {
						return instaAdapter.getFirstBinPersistedTime(timeGranularity, service);
					} catch(Exception ex) {
						redirectInstaQuery = false;
						return getFirstBinPersistedTime(timeGranularity, service);
					} finally {
						if(instaAdapter != null) {
							instaAdapter.close();
						}
						redirectInstaQuery = true;
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				// Only the exact value -1 is skipped as a class with no data.
				if(tempBinTime == -1) {
					continue;
				}
				firstBinTime = Math.max(tempBinTime, firstBinTime);
			}
			if(firstBinTime == Long.MIN_VALUE) {
				firstBinTime = -1;
			}
			return firstBinTime;
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns the first persisted bin time for one bin class. It uses the plain Insta call when no
	 * default aggregation interval is set and the V variant, with that interval in OptionalParams,
	 * otherwise. Negative replies become -1.
	 */
	@Override
	public long getFirstBinPersistedTime(String binClass, Service service) {
		try {
			long firstBinTime = Long.MIN_VALUE;
			// no default aggregation interval configured: query by bin class only
			if (-1 == RubixProperties.DefaultAggregationInterval.getIntValue()) {
				try {
					firstBinTime = executor.executeTask(new PriorityCallable<Long>(
									queryPriority, new Callable<Long>() {
										@Override
										public Long call() throws Exception {
											return instaClient
													.firstBinPersistedTime(service,
															binClass);
										}
									}, this), retryInterval, noOfRetries,
							backoffFactor, true);
					} catch (BreakInstaQueryException e) {
						logger.error("Break Query Request revceived from insta ", e);
						throw new IllegalStateException(e);
					} catch (RedirectInstaQueryException e) {
						if(!redirectInstaQuery) {
							throw new IllegalStateException(e);
						}
						OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
						try {
							return instaAdapter.getFirstBinPersistedTime(binClass, service);
						} catch(Exception ex) {
							redirectInstaQuery = false;
							return getFirstBinPersistedTime(binClass, service);
						} finally {
							if(instaAdapter != null) {
								instaAdapter.close();
							}
							redirectInstaQuery = true;
						}
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
			} else {
				// The configured interval travels to firstBinPersistedTimeV in OptionalParams.
				final OptionalParams opParams = new OptionalParams();
				opParams.setAggrInterval(RubixProperties.DefaultAggregationInterval
						.getIntValue());
				try {
					firstBinTime = executor.executeTask(new PriorityCallable<Long>(
							queryPriority, new Callable<Long>() {
								@Override
								public Long call() throws Exception {
									return instaClient.firstBinPersistedTimeV(
											service, binClass, opParams);
								}
							}, this), retryInterval, noOfRetries, backoffFactor,
							true);
				} catch (BreakInstaQueryException e) {
					logger.error("Break Query Request revceived from insta ", e);
					throw new IllegalStateException(e);
				} catch (RedirectInstaQueryException e) {
					if(!redirectInstaQuery) {
						throw new IllegalStateException(e);
					}
					OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
					try {
						// The redirect adapter runs this overload afresh, reading
						// DefaultAggregationInterval again to pick its branch.
						return instaAdapter.getFirstBinPersistedTime(binClass, service);
					} catch(Exception ex) {
						redirectInstaQuery = false;
						return getFirstBinPersistedTime(binClass, service);
					} finally {
						if(instaAdapter != null) {
							instaAdapter.close();
						}
						redirectInstaQuery = true;
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			// Both branches end here; any negative reply is reported as -1.
			if (firstBinTime < 0) {
				firstBinTime = -1;
			}
			return firstBinTime;
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
	}

	
	/**
	 * Counterpart of the bin-class first-bin query, for the last persisted bin: plain
	 * lastBinPersistedTime without a default aggregation interval, lastBinPersistedTimeV with it,
	 * and negative results turned into -1.
	 */
	@Override
	public long getLastBinPersistedTime(String binClass, Service service) {
		try {
			// Long.MAX_VALUE is only a placeholder; each branch either assigns the Insta reply or
			// leaves by return or exception.
			long lastBinTime = Long.MAX_VALUE;
			// no default aggregation interval configured: query by bin class only
			if ( -1 == RubixProperties.DefaultAggregationInterval
						.getIntValue()) {
					try {
						lastBinTime = executor.executeTask(new PriorityCallable<Long>(
								queryPriority, new Callable<Long>() {
									@Override
									public Long call() throws Exception {
										return instaClient
												.lastBinPersistedTime(service,binClass);
									}
								}, this),
								retryInterval, noOfRetries, backoffFactor, true);
					} catch (BreakInstaQueryException e) {
						logger.error("Break Query Request revceived from insta ", e);
						throw new IllegalStateException(e);
					} catch (RedirectInstaQueryException e) {
						if(!redirectInstaQuery) {
							throw new IllegalStateException(e);
						}
						OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
						try {
							return instaAdapter.getLastBinPersistedTime(binClass, service);
						} catch(Exception ex) {
							redirectInstaQuery = false;
							return getLastBinPersistedTime(binClass, service);
						} finally {
							if(instaAdapter != null) {
								instaAdapter.close();
							}
							redirectInstaQuery = true;
						}
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
			} else {
				final OptionalParams opParams = new OptionalParams();
				// Interval sent to lastBinPersistedTimeV, read from the same property as the
				// branch test.
				opParams.setAggrInterval(RubixProperties.DefaultAggregationInterval.getIntValue());
				try {
					lastBinTime = executor.executeTask(new PriorityCallable<Long>(
							queryPriority, new Callable<Long>() {
								@Override
								public Long call() throws Exception {
									return instaClient.lastBinPersistedTimeV(service, binClass, opParams);
								}
							}, this),
							retryInterval, noOfRetries, backoffFactor, true);
				} catch (BreakInstaQueryException e) {
					logger.error("Break Query Request revceived from insta ", e);
					throw new IllegalStateException(e);
				} catch (RedirectInstaQueryException e) {
					if(!redirectInstaQuery) {
						throw new IllegalStateException(e);
					}
					OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
					try {
						return instaAdapter.getLastBinPersistedTime(binClass, service);
					} catch(Exception ex) {
						redirectInstaQuery = false;
						return getLastBinPersistedTime(binClass, service);
					} finally {
						if(instaAdapter != null) {
							instaAdapter.close();
						}
						redirectInstaQuery = true;
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			if (lastBinTime < 0) {
				lastBinTime = -1;
			}
			return lastBinTime;
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Mirrors the granularity-based first-bin query but folds with min. The result is the single
	 * granularity reply, or the earliest last-bin time across classes, with -1 for no data.
	 */
	@Override
	public long getLastBinPersistedTime(TimeGranularity timeGranularity, Service service) {
		try {
			String[] classes = ConfigFactory.getInstance().getSEClasses();
			// As in the first-bin version, no configured classes means -1 even when a granularity
			// is given.
			if(classes == null || classes.length == 0) {
				return -1;
			}
			long lastBinTime = Long.MAX_VALUE;
			// taking time granularity
			if(timeGranularity != null) {
				try {
					lastBinTime = executor.executeTask(new PriorityCallable<Long>(
							queryPriority, new Callable<Long>() {
								
								@Override
								public Long call() throws Exception {
									return instaClient.lastBinPersistedTime(service, timeGranularity.getName());
								}
							}, this), retryInterval, noOfRetries, backoffFactor, true);
				} catch (BreakInstaQueryException e) {
					logger.error("Break Query Request revceived from insta ", e);
					throw new IllegalStateException(e);
				} catch (RedirectInstaQueryException e) {
					if(!redirectInstaQuery) {
						throw new IllegalStateException(e);
					}
					OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
					try {
						return instaAdapter.getLastBinPersistedTime(timeGranularity, service);
					} catch(Exception ex) {
						redirectInstaQuery = false;
						return getLastBinPersistedTime(timeGranularity, service);
					} finally {
						if(instaAdapter != null) {
							instaAdapter.close();
						}
						redirectInstaQuery = true;
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				if(lastBinTime < 0) {
					lastBinTime = -1;
				}
				return lastBinTime;
			}
			// Example: classes returning 1000, -1 and 1500 give 1000, the earliest; if all return
			// -1, Long.MAX_VALUE remains and becomes -1.
			for(final String aClass : classes) {
				long tempBinTime = Long.MAX_VALUE;
				try {
					tempBinTime = executor.executeTask(new PriorityCallable<Long>(
							queryPriority, new Callable<Long>() {
								
								@Override
								public Long call() throws Exception {
									return instaClient.lastBinPersistedTime(service, aClass);
								}
							}, this), retryInterval, noOfRetries, backoffFactor, true);
				} catch (BreakInstaQueryException e) {
					logger.error("Break Query Request revceived from insta ", e);
					throw new IllegalStateException(e);
				} catch (RedirectInstaQueryException e) {
					if(!redirectInstaQuery) {
						throw new IllegalStateException(e);
					}
					// As in the first-bin loop, a redirect reruns the whole method on the new
					// adapter, and its answer replaces this loop's.
					OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
					try {
						return instaAdapter.getLastBinPersistedTime(timeGranularity, service);
					} catch(Exception ex) {
						redirectInstaQuery = false;
						return getLastBinPersistedTime(timeGranularity, service);
					} finally {
						if(instaAdapter != null) {
							instaAdapter.close();
						}
						redirectInstaQuery = true;
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				// Exactly -1 marks a class with nothing persisted and is left out of the minimum.
				if(tempBinTime == -1) {
					continue;
				}
				lastBinTime = Math.min(tempBinTime, lastBinTime);
			}
			if(lastBinTime == Long.MAX_VALUE) {
				lastBinTime = -1;
			}
			return lastBinTime;
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Resolves ids to strings through retrieveId2StringMappingFromInsta inside an executor task; a
	 * redirect reruns it with the same ids on the redirect adapter.
	 */
	@Override
	public Map<Integer, String> retrieveId2StringMapping(final Object typeId, final List<Integer> ids) {
		try {
			Map<Integer, String> map = null;
			try {
				map = executor.executeTask(new PriorityCallable<Map<Integer, String>>(queryPriority,
						new Callable<Map<Integer, String>>() {

							@Override
							public Map<Integer, String> call() throws Exception {
								return retrieveId2StringMappingFromInsta(typeId, ids);
							}
						}, this), retryInterval, noOfRetries, backoffFactor, true);
			} catch (BreakInstaQueryException e) {
				logger.error("Break Query Request revceived from insta ", e);
				throw new IllegalStateException(e);
			} catch (RedirectInstaQueryException e) {
				if(!redirectInstaQuery) {
					throw new IllegalStateException(e);
				}
				OptimizedInstaAdapter instaAdapter = new OptimizedInstaAdapter(e.getHostIP(), e.getHostPort());
				try {
					return instaAdapter.retrieveId2StringMapping(typeId, ids);
				} catch(Exception ex) {
					redirectInstaQuery = false;
					return retrieveId2StringMapping(typeId, ids);
				} finally {
					if(instaAdapter != null) {
						instaAdapter.close();
					}
					redirectInstaQuery = true;
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Returned unchanged from the executor.
			return map;
		} catch (TException e) {
			throw new IllegalStateException(e);
		}
	}

	// Bodies invoked by the around-closures of the tracing aspect
	static final void close_aroundBody0(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		// Calls close on the target argument; every close helper below does the same.
		target.close();
	}

	static final void close_aroundBody2(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody4(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody6(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody8(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody10(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody12(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody14(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody16(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	/**
	 * Forwards to getAllBinSourcesForBinClass on the target and returns its map under the raw Map
	 * type.
	 */
	static final Map getAllBinSourcesForBinClass_aroundBody18(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, JoinPoint joinPoint) {
		return target.getAllBinSourcesForBinClass(binClass);
	}

	static final void close_aroundBody20(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final Map getAllBinSourcesForBinClass_aroundBody22(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, JoinPoint joinPoint) {
		return target.getAllBinSourcesForBinClass(binClass);
	}

	static final void close_aroundBody24(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody26(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	/**
	 * Unlike the variants that take a target, this helper and the next call the method on their
	 * first argument.
	 */
	static final Map getAllBinSourcesForBinClass_aroundBody28(OptimizedInstaAdapter adapter, String binClass, JoinPoint joinPoint) {
		return adapter.getAllBinSourcesForBinClass(binClass);
	}

	static final Map getAllBinSourcesForBinClass_aroundBody30(OptimizedInstaAdapter adapter, String binClass, JoinPoint joinPoint) {
		return adapter.getAllBinSourcesForBinClass(binClass);
	}

	/**
	 * Forwards to getAllBinSourcesForBinClassActual on the target.
	 */
	static final Map getAllBinSourcesForBinClassActual_aroundBody32(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, JoinPoint joinPoint) {
		return target.getAllBinSourcesForBinClassActual(binClass);
	}

	static final void close_aroundBody34(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final Map getAllBinSourcesForBinClassActual_aroundBody36(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, JoinPoint joinPoint) {
		return target.getAllBinSourcesForBinClassActual(binClass);
	}

	static final void close_aroundBody38(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody40(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	/**
	 * Forwards the single-name id mapping call to the target.
	 */
	static final Map generateAndPersistString2IdMapping_aroundBody42(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, Object typeId, String name, JoinPoint joinPoint) {
		return target.generateAndPersistString2IdMapping(typeId, name);
	}

	static final void close_aroundBody44(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final Map generateAndPersistString2IdMapping_aroundBody46(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, Object typeId, String name, JoinPoint joinPoint) {
		return target.generateAndPersistString2IdMapping(typeId, name);
	}

	static final void close_aroundBody48(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody50(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	/**
	 * Forwards the granularity-based first-bin query; the next three helpers of this name do the
	 * same.
	 */
	static final long getFirstBinPersistedTime_aroundBody52(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, TimeGranularity timeGranularity, Service service, JoinPoint joinPoint) {
		return target.getFirstBinPersistedTime(timeGranularity, service);
	}

	static final void close_aroundBody54(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getFirstBinPersistedTime_aroundBody56(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, TimeGranularity timeGranularity, Service service, JoinPoint joinPoint) {
		return target.getFirstBinPersistedTime(timeGranularity, service);
	}

	static final void close_aroundBody58(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody60(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getFirstBinPersistedTime_aroundBody62(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, TimeGranularity timeGranularity, Service service, JoinPoint joinPoint) {
		return target.getFirstBinPersistedTime(timeGranularity, service);
	}

	static final void close_aroundBody64(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getFirstBinPersistedTime_aroundBody66(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, TimeGranularity timeGranularity, Service service, JoinPoint joinPoint) {
		return target.getFirstBinPersistedTime(timeGranularity, service);
	}

	static final void close_aroundBody68(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody70(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	/**
	 * Forwards the bin-class first-bin query; three more helpers below take this form.
	 */
	static final long getFirstBinPersistedTime_aroundBody72(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, Service service, JoinPoint joinPoint) {
		return target.getFirstBinPersistedTime(binClass, service);
	}

	static final void close_aroundBody74(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getFirstBinPersistedTime_aroundBody76(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, Service service, JoinPoint joinPoint) {
		return target.getFirstBinPersistedTime(binClass, service);
	}

	static final void close_aroundBody78(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody80(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getFirstBinPersistedTime_aroundBody82(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, Service service, JoinPoint joinPoint) {
		return target.getFirstBinPersistedTime(binClass, service);
	}

	static final void close_aroundBody84(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getFirstBinPersistedTime_aroundBody86(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, Service service, JoinPoint joinPoint) {
		return target.getFirstBinPersistedTime(binClass, service);
	}

	static final void close_aroundBody88(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody90(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	/**
	 * Forwards the bin-class last-bin query; the next three last-bin helpers with a String
	 * argument repeat it.
	 */
	static final long getLastBinPersistedTime_aroundBody92(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, Service service, JoinPoint joinPoint) {
		return target.getLastBinPersistedTime(binClass, service);
	}

	static final void close_aroundBody94(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getLastBinPersistedTime_aroundBody96(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, Service service, JoinPoint joinPoint) {
		return target.getLastBinPersistedTime(binClass, service);
	}

	static final void close_aroundBody98(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody100(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getLastBinPersistedTime_aroundBody102(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, Service service, JoinPoint joinPoint) {
		return target.getLastBinPersistedTime(binClass, service);
	}

	static final void close_aroundBody104(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getLastBinPersistedTime_aroundBody106(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, String binClass, Service service, JoinPoint joinPoint) {
		return target.getLastBinPersistedTime(binClass, service);
	}

	static final void close_aroundBody108(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody110(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	/**
	 * Forwards the granularity-based last-bin query, which the next three helpers repeat.
	 */
	static final long getLastBinPersistedTime_aroundBody112(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, TimeGranularity timeGranularity, Service service, JoinPoint joinPoint) {
		return target.getLastBinPersistedTime(timeGranularity, service);
	}

	static final void close_aroundBody114(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getLastBinPersistedTime_aroundBody116(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, TimeGranularity timeGranularity, Service service, JoinPoint joinPoint) {
		return target.getLastBinPersistedTime(timeGranularity, service);
	}

	static final void close_aroundBody118(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody120(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getLastBinPersistedTime_aroundBody122(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, TimeGranularity timeGranularity, Service service, JoinPoint joinPoint) {
		return target.getLastBinPersistedTime(timeGranularity, service);
	}

	static final void close_aroundBody124(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final long getLastBinPersistedTime_aroundBody126(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, TimeGranularity timeGranularity, Service service, JoinPoint joinPoint) {
		return target.getLastBinPersistedTime(timeGranularity, service);
	}

	static final void close_aroundBody128(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final void close_aroundBody130(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	/**
	 * Takes the ids as a raw List and returns a raw Map, so element types go unchecked on this
	 * path.
	 */
	static final Map retrieveId2StringMapping_aroundBody132(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, Object typeId, List ids, JoinPoint joinPoint) {
		return target.retrieveId2StringMapping(typeId, ids);
	}

	static final void close_aroundBody134(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	static final Map retrieveId2StringMapping_aroundBody136(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, Object typeId, List ids, JoinPoint joinPoint) {
		return target.retrieveId2StringMapping(typeId, ids);
	}

	static final void close_aroundBody138(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}

	/**
	 * The last close helper; like the others, it only forwards to close on the target.
	 */
	static final void close_aroundBody140(OptimizedInstaAdapter adapter, OptimizedInstaAdapter target, JoinPoint joinPoint) {
		target.close();
	}
}
