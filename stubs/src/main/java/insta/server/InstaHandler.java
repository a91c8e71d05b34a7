package insta.server;

import insta.InstaService;
import insta.messages.BinType;
import insta.messages.DistributionInfo;
import insta.messages.GenericTrafficVal;
import insta.messages.HashRange;
import insta.messages.OptionalParams;
import insta.messages.TimeSeriesVal;
import insta.messages.TupleTimeSeriesVal;
import insta.messages.TupleVal;
import insta.server.InstaBins.Cube;
import insta.server.InstaBins.Record;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import netreflex.messages.MF;
import netreflex.messages.OpCodes;
import netreflex.messages.Service;
import netreflex.messages.StringNameType;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.infinispan.commons.hash.MurmurHash3;

/**
 * Stand-in for Insta, the column store (which can't be had): answers every call of the Insta
 * service from the bins of records of its data file. Errors are sent as Insta sends them, as
 * "INST-nnnn: text": INST-1001 (retry) while the data file is not there yet, INST-2001 for an
 * unknown granularity or measure, INST-2003 for a request that does not fit its granularity.
 */
public class InstaHandler implements InstaService.Iface {

	/** Tuples per page of getNewTupleList: whole bin times are added until a page holds this many. */
	static final int PAGE_TUPLES = 1000;

	/** The hash of the distribution keys, as the cluster computes the segment of a key. */
	private static final MurmurHash3 HASH = new MurmurHash3();

	private final File dataFile;
	private volatile InstaBins bins;

	public InstaHandler(File dataFile) {
		this.dataFile = dataFile;
	}

	/** The bins, loaded from the data file on first use; until the file is there, queries are refused. */
	private InstaBins bins() throws TApplicationException {
		if (bins == null) {
			synchronized (this) {
				if (bins == null) {
					if (!dataFile.isFile()) {
						throw error("INST-1001", "no bins loaded yet, " + dataFile + " is not there");
					}
					try {
						bins = InstaBins.load(dataFile);
					} catch (IOException e) {
						throw error("INST-2001", "cannot load bins: " + e.getMessage());
					}
				}
			}
		}
		return bins;
	}

	private static TApplicationException error(String code, String text) {
		return new TApplicationException(TApplicationException.INTERNAL_ERROR, code + ": " + text);
	}

	@Override
	public TupleVal getNewTupleList(long startTime, String binClass, String granularity, List<Integer> dimensionFilter) throws TException {
		InstaBins b = bins();
		checkRequest(b, granularity, null, dimensionFilter);
		TreeMap<Long, Set<List<Integer>>> byTime = new TreeMap<Long, Set<List<Integer>>>();
		boolean known = false;
		for (Cube cube : b.cubes) {
			if (!cube.binClass.equals(binClass) || !cube.granularity.equals(granularity)) {
				continue;
			}
			known = true;
			for (Record r : cube.records) {
				if (r.time >= startTime) {
					Set<List<Integer>> tuples = byTime.get(r.time);
					if (tuples == null) {
						tuples = new LinkedHashSet<List<Integer>>();
						byTime.put(r.time, tuples);
					}
					tuples.add(project(r.ids, dimensionFilter));
				}
			}
		}
		if (!known) {
			throw error("INST-2001", "no cube of granularity " + granularity + " in bin class " + binClass);
		}
		TupleVal page = new TupleVal(new HashMap<Long, List<List<Integer>>>(), -1);
		int size = 0;
		for (Map.Entry<Long, Set<List<Integer>>> e : byTime.entrySet()) {
			if (size >= PAGE_TUPLES) {
				page.setNextTimeStamp(e.getKey());
				break;
			}
			page.getTimeTupleList().put(e.getKey(), new ArrayList<List<Integer>>(e.getValue()));
			size += e.getValue().size();
		}
		return page;
	}

	@Override
	public GenericTrafficVal getAggregatedData(long startTime, long endTime, String granularity, List<MF> mfList,
			List<List<Integer>> tuples, List<Integer> dimensionFilter, OpCodes opCode) throws TException {
		return getAggregatedDataVForDistributionInfo(startTime, endTime, granularity, mfList, tuples, dimensionFilter, opCode, null, null);
	}

	/** Per result tuple (the dimensions kept by the filter) the SUM or OR of each measure over the range. */
	@Override
	public GenericTrafficVal getAggregatedDataVForDistributionInfo(long startTime, long endTime, String granularity,
			List<MF> mfList, List<List<Integer>> tuples, List<Integer> dimensionFilter, OpCodes opCode,
			DistributionInfo distributionInfo, OptionalParams opParams) throws TException {
		InstaBins b = bins();
		List<String> dims = checkRequest(b, granularity, tuples, dimensionFilter);
		Map<List<Integer>, Object[]> rows = new LinkedHashMap<List<Integer>, Object[]>();
		boolean[] binary = new boolean[mfList.size()];
		for (int k = 0; k < mfList.size(); k++) {
			MF mf = mfList.get(k);
			Cube cube = cubeFor(b, granularity, mf, opParams, startTime, endTime);
			int m = cube.measures.indexOf(mf.measure);
			binary[k] = cube.isBinary(m);
			if (!cube.records.isEmpty() && binary[k] != (opCode == OpCodes.OR)) {
				throw error("INST-2003", "measure " + mf.measure + " can't be combined with " + opCode);
			}
			for (Record r : cube.records) {
				if (r.time >= startTime && r.time < endTime && matches(r, tuples) && isLocal(r, dims, distributionInfo)) {
					Object[] row = row(rows, project(r.ids, dimensionFilter), mfList.size());
					row[k] = merge(row[k], r.values[m]);
				}
			}
		}
		GenericTrafficVal traffic = new GenericTrafficVal(new ArrayList<List<Integer>>(rows.keySet()),
				new HashMap<MF, List<Double>>(), new HashMap<MF, List<ByteBuffer>>());
		for (int k = 0; k < mfList.size(); k++) {
			List<Double> doubles = new ArrayList<Double>();
			List<ByteBuffer> bytes = new ArrayList<ByteBuffer>();
			for (Object[] row : rows.values()) {
				if (binary[k]) {
					bytes.add(ByteBuffer.wrap(row[k] == null ? new byte[0] : (byte[]) row[k]));
				} else {
					doubles.add(row[k] == null ? 0.0 : (Double) row[k]);
				}
			}
			if (binary[k]) {
				traffic.getByteArrayValues().put(mfList.get(k), bytes);
			} else {
				traffic.getDoubleValues().put(mfList.get(k), doubles);
			}
		}
		return traffic;
	}

	@Override
	public TimeSeriesVal getTimeSeriesVForDistributionInfo(long startTime, long endTime, String granularity, List<MF> mfList,
			List<List<Integer>> tuples, int dataPointsPeriodicity, List<Integer> dimensionFilter,
			DistributionInfo distributionInfo, OptionalParams opParams) throws TException {
		return timeSeries(startTime, endTime, -1, granularity, mfList, tuples, dataPointsPeriodicity, dimensionFilter, distributionInfo, opParams);
	}

	/** The time series as persisted by the job at jobTime: only the bins before jobTime count. */
	@Override
	public TimeSeriesVal getTimeSeriesHorizontalVForDistributionInfo(long startTime, long endTime, long jobTime, String granularity,
			List<MF> mfList, List<List<Integer>> tuples, int dataPointsPeriodicity, List<Integer> dimensionFilter,
			DistributionInfo distributionInfo, OptionalParams opParams) throws TException {
		return timeSeries(startTime, endTime, jobTime, granularity, mfList, tuples, dataPointsPeriodicity, dimensionFilter, distributionInfo, opParams);
	}

	/**
	 * Per result tuple and measure one value per data point: the SUM or OR of the bins from that
	 * point (aligned to the periodicity, or to the bin interval when none is given) to the next.
	 */
	private TimeSeriesVal timeSeries(long startTime, long endTime, long jobTime, String granularity, List<MF> mfList,
			List<List<Integer>> tuples, int periodicity, List<Integer> dimensionFilter,
			DistributionInfo distributionInfo, OptionalParams opParams) throws TException {
		InstaBins b = bins();
		List<String> dims = checkRequest(b, granularity, tuples, dimensionFilter);
		Map<List<Integer>, Object[]> rows = new LinkedHashMap<List<Integer>, Object[]>();
		boolean[] binary = new boolean[mfList.size()];
		long step = periodicity;
		for (int k = 0; k < mfList.size(); k++) {
			MF mf = mfList.get(k);
			Cube cube = periodicity > 0 ? cubeFor(b, granularity, mf, opParams, periodicity) : cubeFor(b, granularity, mf, opParams, startTime, endTime);
			if (periodicity <= 0) {
				step = b.binIntervals.get(cube.binClass);
			}
			int m = cube.measures.indexOf(mf.measure);
			binary[k] = cube.isBinary(m);
			for (Record r : cube.records) {
				if (r.time >= startTime && r.time < endTime && (jobTime <= 0 || r.time < jobTime) && matches(r, tuples)
						&& isLocal(r, dims, distributionInfo)) {
					Object[] row = row(rows, project(r.ids, dimensionFilter), mfList.size());
					@SuppressWarnings("unchecked")
					TreeMap<Long, Object> points = (TreeMap<Long, Object>) row[k];
					if (points == null) {
						row[k] = points = new TreeMap<Long, Object>();
					}
					long point = Math.floorDiv(r.time, step) * step;
					points.put(point, merge(points.get(point), r.values[m]));
				}
			}
		}
		TimeSeriesVal traffic = new TimeSeriesVal(new ArrayList<List<Integer>>(rows.keySet()),
				new HashMap<MF, List<TupleTimeSeriesVal>>(), step);
		for (int k = 0; k < mfList.size(); k++) {
			List<TupleTimeSeriesVal> series = new ArrayList<TupleTimeSeriesVal>();
			for (Object[] row : rows.values()) {
				TupleTimeSeriesVal tsv = new TupleTimeSeriesVal(new ArrayList<Long>(), new ArrayList<Double>(), new ArrayList<ByteBuffer>());
				if (row[k] != null) {
					@SuppressWarnings("unchecked")
					TreeMap<Long, Object> points = (TreeMap<Long, Object>) row[k];
					for (Map.Entry<Long, Object> p : points.entrySet()) {
						tsv.getTimeStamps().add(p.getKey());
						if (binary[k]) {
							tsv.getByteArrayValues().add(ByteBuffer.wrap((byte[]) p.getValue()));
						} else {
							tsv.getValues().add((Double) p.getValue());
						}
					}
				}
				series.add(tsv);
			}
			traffic.getMfTimeSeries().put(mfList.get(k), series);
		}
		return traffic;
	}

	@Override
	public List<BinType> getAllBinTypes(String binClass) throws TException {
		return binTypes(binClass, false);
	}

	@Override
	public List<BinType> getAllBinTypesActualTime(String binClass) throws TException {
		return binTypes(binClass, true);
	}

	/**
	 * The bin types of a bin class with the first and last bin times holding records (0 when
	 * none). Outside the actual times, a bin type aggregated over an interval reports the starts of
	 * its aggregation periods.
	 */
	private List<BinType> binTypes(String binClass, boolean actualTime) throws TException {
		Map<String, BinType> types = new LinkedHashMap<String, BinType>();
		for (Cube cube : bins().cubes) {
			if (!cube.binClass.equals(binClass)) {
				continue;
			}
			String key = cube.binType + "/" + cube.aggrInterval;
			BinType type = types.get(key);
			if (type == null) {
				type = new BinType(cube.binType, 0, 0, cube.aggrInterval);
				types.put(key, type);
			}
			for (Record r : cube.records) {
				long time = actualTime || cube.aggrInterval <= 0 ? r.time : Math.floorDiv(r.time, cube.aggrInterval) * cube.aggrInterval;
				type.setMinTs(type.getMinTs() == 0 ? time : Math.min(type.getMinTs(), time));
				type.setMaxTs(Math.max(type.getMaxTs(), time));
			}
		}
		return new ArrayList<BinType>(types.values());
	}

	@Override
	public long firstBinPersistedTime(Service serviceType, String binClass) throws TException {
		return binTime(serviceType, binClass, null, true);
	}

	@Override
	public long firstBinPersistedTimeV(Service serviceType, String binClass, OptionalParams opParams) throws TException {
		return binTime(serviceType, binClass, opParams, true);
	}

	@Override
	public long lastBinPersistedTime(Service serviceType, String binClass) throws TException {
		return binTime(serviceType, binClass, null, false);
	}

	@Override
	public long lastBinPersistedTimeV(Service serviceType, String binClass, OptionalParams opParams) throws TException {
		return binTime(serviceType, binClass, opParams, false);
	}

	/** The first or last bin time of the bin class's cubes of this service (and interval); -1 for none. */
	private long binTime(Service service, String binClass, OptionalParams opParams, boolean first) throws TException {
		long time = -1;
		for (Cube cube : bins().cubes) {
			if (!cube.binClass.equals(binClass) || !cube.binType.equals(service.name())
					|| (opParams != null && opParams.isSetAggrInterval() && cube.aggrInterval != opParams.getAggrInterval())) {
				continue;
			}
			for (Record r : cube.records) {
				if (time == -1 || (first ? r.time < time : r.time > time)) {
					time = r.time;
				}
			}
		}
		return time;
	}

	/** The latest bin time at or before the given time; -1 when there is none. */
	@Override
	public long getClosestTimeStamp(long timeStamp) throws TException {
		long closest = -1;
		for (Cube cube : bins().cubes) {
			for (Record r : cube.records) {
				if (r.time <= timeStamp && r.time > closest) {
					closest = r.time;
				}
			}
		}
		return closest;
	}

	@Override
	public Map<String, Integer> generateAndPersistString2IdMapping(StringNameType type, List<String> names) throws TException {
		return bins().idsOf(type.name(), names);
	}

	@Override
	public Map<String, Integer> generateAndPersistString2IdMappingNoReserve(StringNameType type, List<String> names) throws TException {
		return bins().idsOf(type.name(), names);
	}

	@Override
	public Map<String, Integer> generateAndPersistString2IdMappingXML(String type, List<String> names) throws TException {
		return bins().idsOf(type, names);
	}

	@Override
	public Map<Integer, String> retrieveId2StringMapping(StringNameType type, List<Integer> ids) throws TException {
		return bins().namesOf(type.name(), ids);
	}

	@Override
	public Map<Integer, String> retrieveId2StringMappingXML(String type, List<Integer> ids) throws TException {
		return bins().namesOf(type, ids);
	}

	/** The granularity's dimensions, after checking that the filters have one entry per dimension. */
	private List<String> checkRequest(InstaBins b, String granularity, List<List<Integer>> tuples, List<Integer> dimensionFilter)
			throws TApplicationException {
		List<String> dims = b.granularities.get(granularity);
		if (dims == null) {
			throw error("INST-2001", "unknown granularity " + granularity);
		}
		if (dimensionFilter == null || dimensionFilter.size() != dims.size()) {
			throw error("INST-2003", "dimension filter " + dimensionFilter + " does not fit the " + dims.size() + " dimensions of " + granularity);
		}
		if (tuples != null) {
			for (List<Integer> tuple : tuples) {
				if (tuple.size() != dims.size()) {
					throw error("INST-2003", "tuple " + tuple + " does not fit the " + dims.size() + " dimensions of " + granularity);
				}
			}
		}
		return dims;
	}

	/**
	 * The cube holding the measure under the filter for the granularity, of the requested bin type
	 * and aggregation interval (-1 when none is given). Of several, the coarsest whose bin interval
	 * divides all the given times; the finest when none does.
	 */
	private Cube cubeFor(InstaBins b, String granularity, MF mf, OptionalParams opParams, long... times) throws TApplicationException {
		long aggrInterval = opParams != null && opParams.isSetAggrInterval() ? opParams.getAggrInterval() : -1;
		Cube coarsest = null;
		Cube finest = null;
		for (Cube cube : b.cubes) {
			if (!cube.granularity.equals(granularity) || !cube.filter.equals(mf.filter) || !cube.measures.contains(mf.measure)
					|| cube.aggrInterval != aggrInterval
					|| (opParams != null && opParams.isSetBinType() && !cube.binType.equals(opParams.getBinType()))) {
				continue;
			}
			long interval = b.binIntervals.get(cube.binClass);
			if (finest == null || interval < b.binIntervals.get(finest.binClass)) {
				finest = cube;
			}
			boolean divides = true;
			for (long time : times) {
				divides &= time % interval == 0;
			}
			if (divides && (coarsest == null || interval > b.binIntervals.get(coarsest.binClass))) {
				coarsest = cube;
			}
		}
		if (finest == null) {
			throw error("INST-2001", "no cube of granularity " + granularity + " holds " + mf.measure + " under filter " + mf.filter);
		}
		return coarsest != null ? coarsest : finest;
	}

	/** A record matches when some tuple filter has, for each dimension, -1 or the record's id. */
	private static boolean matches(Record r, List<List<Integer>> tuples) {
		if (tuples == null || tuples.isEmpty()) {
			return true;
		}
		for (List<Integer> tuple : tuples) {
			boolean match = true;
			for (int i = 0; i < r.ids.length && match; i++) {
				match = tuple.get(i) == -1 || tuple.get(i) == r.ids[i];
			}
			if (match) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With distribution keys, a record counts only when the hash of its ids for those keys falls in
	 * one of the hash ranges.
	 */
	private static boolean isLocal(Record r, List<String> dims, DistributionInfo info) throws TApplicationException {
		if (info == null || info.getDistributionKeys() == null || info.getDistributionKeys().isEmpty()) {
			return true;
		}
		List<Integer> key = new ArrayList<Integer>();
		for (String name : info.getDistributionKeys()) {
			int i = dims.indexOf(name);
			if (i < 0) {
				throw error("INST-2003", "distribution key " + name + " is not a dimension of the granularity");
			}
			key.add(r.ids[i]);
		}
		int hash = HASH.hash(key) & Integer.MAX_VALUE;
		if (info.getHashRanges() != null) {
			for (HashRange range : info.getHashRanges()) {
				if (hash >= range.getStart() && hash <= range.getFinish()) {
					return true;
				}
			}
		}
		return false;
	}

	/** The record's ids of the dimensions whose filter entry is 1. */
	private static List<Integer> project(int[] ids, List<Integer> dimensionFilter) {
		List<Integer> tuple = new ArrayList<Integer>();
		for (int i = 0; i < ids.length; i++) {
			if (dimensionFilter.get(i) == 1) {
				tuple.add(ids[i]);
			}
		}
		return tuple;
	}

	private static Object[] row(Map<List<Integer>, Object[]> rows, List<Integer> tuple, int measures) {
		Object[] row = rows.get(tuple);
		if (row == null) {
			row = new Object[measures];
			rows.put(tuple, row);
		}
		return row;
	}

	/** Doubles are added up, byte arrays merged with OR. */
	private static Object merge(Object sum, Object value) {
		if (sum == null) {
			return value instanceof byte[] ? ((byte[]) value).clone() : value;
		}
		if (value instanceof Double) {
			return (Double) sum + (Double) value;
		}
		byte[] a = (byte[]) sum;
		byte[] v = (byte[]) value;
		byte[] or = new byte[Math.max(a.length, v.length)];
		for (int i = 0; i < or.length; i++) {
			or[i] = (byte) ((i < a.length ? a[i] : 0) | (i < v.length ? v[i] : 0));
		}
		return or;
	}
}
