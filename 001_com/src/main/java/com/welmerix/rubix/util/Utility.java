package com.welmerix.rubix.util;

import com.google.common.base.Function;
import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.cache.TimeGranFinder;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cache.util.CacheUtils;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.cds.TimeseriesTableImpl;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.ICacheType;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.TrimmerEntity;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.INumericFunction;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.distribution.TopologyMismatchException;
import com.welmerix.rubix.filter.FilterOperation;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.processor.ProcessorUtils;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.QueryRequest;
import com.welmerix.rubix.query.QueryRequestMode;
import com.welmerix.rubix.search.DatabaseUtil;
import com.welmerix.rubix.transform.AggregatedData;
import com.welmerix.rubix.transform.TransformationEngine;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.IndexedTableFactory;
import com.welmerix.rubix.workflow.Request;

import jdk.internal.ref.Cleaner;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;
import sun.nio.ch.DirectBuffer;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers shared by the whole engine: collections, time arithmetic on epoch seconds,
 * measure values and buffers, exceptions and cubes.
 *
 * Times are epoch seconds. Granularities are lengths in seconds as {@link TimeGranularity} gives
 * them; DAY, WEEK and MONTH are calendar steps (a day across a daylight saving change, a calendar
 * month), and shorter granularities are aligned to the local time of the calendar's zone. The
 * zone is the configured {@link RubixProperties#TimeZone} unless a call names one.
 */
public class Utility {

	private static final Logger logger = LoggerFactory.getLogger(Utility.class);

	/** The empty value a binary function starts from; shared, so never written to. */
	public static final ByteBuffer EMPTY_BUFFER = new ByteBuffer(java.nio.ByteBuffer.allocate(0));

	/** The empty java buffer put where a slot has no data. */
	public static final java.nio.ByteBuffer EMPTY_NIO_BUFFER = java.nio.ByteBuffer.allocate(0);

	public static final BloomFilterOperator BLOOM_FILTER_OP = new BloomFilterOperator();

	/** The calendar field of the hour-by-day measures: one slot per hour of the day. */
	public static final int calendarField = Calendar.HOUR_OF_DAY;

	/** Threads of the report and prefetch schedulers carry this prefix in their names. */
	public static final String SCHEDULER_THREAD_PREFIX = "Scheduler";

	private static final long MILLIS_IN_SECOND = 1000L;

	private static final long SECONDS_IN_HOUR = 3600L;

	private static volatile Timer timerService;

	// ------------------------------------------------------------------ collections

	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNullOrEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNullOrEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNullOrEmpty(long[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

	@SafeVarargs
	public static <T> LinkedHashSet<T> asLinkedHashSet(T... elements) {
		LinkedHashSet<T> set = new LinkedHashSet<T>();
		if (elements != null) {
			set.addAll(Arrays.asList(elements));
		}
		return set;
	}

	/** A copy in iteration order; null gives an empty set. */
	public static <T> LinkedHashSet<T> asLinkedHashSet(Collection<? extends T> collection) {
		LinkedHashSet<T> set = new LinkedHashSet<T>();
		if (collection != null) {
			set.addAll(collection);
		}
		return set;
	}

	/** The first collection's elements, then the second's; duplicates appear once. */
	public static <T> LinkedHashSet<T> asLinkedHashSet(Collection<? extends T> first, Collection<? extends T> second) {
		LinkedHashSet<T> set = asLinkedHashSet(first);
		if (second != null) {
			set.addAll(second);
		}
		return set;
	}

	/** The union of what the function gives for each element, in first-seen order. */
	public static <F, T> LinkedHashSet<T> asLinkedHashSet(Collection<? extends F> from,
			Function<? super F, ? extends Collection<? extends T>> function) {
		LinkedHashSet<T> set = new LinkedHashSet<T>();
		if (from != null) {
			for (F element : from) {
				Collection<? extends T> values = function.apply(element);
				if (values != null) {
					set.addAll(values);
				}
			}
		}
		return set;
	}

	/** One entry per element, made by the function; later keys replace earlier ones. */
	public static <T, K, V> Map<K, V> asMap(Collection<? extends T> collection,
			Function<? super T, ? extends Entry<? extends K, ? extends V>> function) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		if (collection != null) {
			for (T element : collection) {
				Entry<? extends K, ? extends V> entry = function.apply(element);
				if (entry != null) {
					map.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return map;
	}

	/** Every id of every group mapped to the same value, grouped as the input. */
	public static <K, T, V> Map<K, Map<T, V>> toMap(Map<K, ? extends Collection<T>> keys, V value) {
		Map<K, Map<T, V>> map = new LinkedHashMap<K, Map<T, V>>();
		for (Entry<K, ? extends Collection<T>> entry : keys.entrySet()) {
			Map<T, V> inner = new LinkedHashMap<T, V>();
			if (entry.getValue() != null) {
				for (T key : entry.getValue()) {
					inner.put(key, value);
				}
			}
			map.put(entry.getKey(), inner);
		}
		return map;
	}

	/** The keys of each inner map, grouped by the outer key: segment to its tuple ids. */
	public static <K, T> Map<K, Set<T>> toMapRevert(Map<K, ? extends Map<T, ?>> map) {
		Map<K, Set<T>> result = new LinkedHashMap<K, Set<T>>();
		if (map != null) {
			for (Entry<K, ? extends Map<T, ?>> entry : map.entrySet()) {
				Set<T> keys = new HashSet<T>();
				if (entry.getValue() != null) {
					keys.addAll(entry.getValue().keySet());
				}
				result.put(entry.getKey(), keys);
			}
		}
		return result;
	}

	/** The java buffers of a list holding cds or java buffers; nulls are skipped. */
	public static Iterable<java.nio.ByteBuffer> getIterable(Iterable<?> buffers) {
		List<java.nio.ByteBuffer> list = new ArrayList<java.nio.ByteBuffer>();
		if (buffers != null) {
			for (Object buffer : buffers) {
				if (buffer instanceof ByteBuffer) {
					list.add(((ByteBuffer) buffer).getJavaByteBuffer());
				} else if (buffer instanceof java.nio.ByteBuffer) {
					list.add((java.nio.ByteBuffer) buffer);
				}
			}
		}
		return list;
	}

	/** The sum of the function over the elements, e.g. the bytes of every entry. */
	public static <T> Long size(Collection<? extends T> collection, Function<? super T, Long> function) {
		long total = 0;
		if (collection != null) {
			for (T element : collection) {
				Long size = function.apply(element);
				if (size != null) {
					total += size;
				}
			}
		}
		return total;
	}

	/** A list already holding size nulls, so set(index) works for every index below size. */
	public static <V> List<V> newInitializedArrayList(int size) {
		List<V> list = new ArrayList<V>(size);
		for (int i = 0; i < size; i++) {
			list.add(null);
		}
		return list;
	}

	/** At most max elements, then "..." when more are left. */
	public static String toString(Collection<?> collection, int max) {
		if (collection == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder("[");
		int i = 0;
		for (Iterator<?> iterator = collection.iterator(); iterator.hasNext() && i < max; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(valueToString(iterator.next()));
		}
		if (collection.size() > max) {
			builder.append(", ...");
		}
		return builder.append("]").toString();
	}

	public static <K, V> String toString(Map<K, V> map, int max) {
		return toString(map, max, null);
	}

	/** At most max entries; the function, when given, renders each value. */
	public static <K, V> String toString(Map<K, V> map, int max, Function<? super V, String> valueFunction) {
		if (map == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder("{");
		int i = 0;
		for (Iterator<Entry<K, V>> iterator = map.entrySet().iterator(); iterator.hasNext() && i < max; i++) {
			Entry<K, V> entry = iterator.next();
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(entry.getKey()).append('=');
			builder.append(valueFunction == null ? valueToString(entry.getValue()) : valueFunction.apply(entry.getValue()));
		}
		if (map.size() > max) {
			builder.append(", ...");
		}
		return builder.append("}").toString();
	}

	/** Tuple filters, one row per line. */
	public static String toString(int[][] values) {
		if (values == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder();
		for (int[] row : values) {
			builder.append(Arrays.toString(row)).append('\n');
		}
		return builder.toString();
	}

	private static String valueToString(Object value) {
		if (value instanceof double[]) {
			return Arrays.toString((double[]) value);
		} else if (value instanceof long[]) {
			return Arrays.toString((long[]) value);
		} else if (value instanceof int[]) {
			return Arrays.toString((int[]) value);
		} else if (value instanceof Object[]) {
			return Arrays.deepToString((Object[]) value);
		}
		return String.valueOf(value);
	}

	/** For each element of collection, its position in reference, or -1 when it is not there. */
	public static int[] getIndices(Collection<?> collection, Collection<?> reference) {
		int[] indices = new int[collection.size()];
		int i = 0;
		for (Object element : collection) {
			indices[i++] = getIndex(element, reference);
		}
		return indices;
	}

	/** The position of element in the collection's iteration order, or -1. */
	public static int getIndex(Object element, Collection<?> collection) {
		int i = 0;
		for (Object candidate : collection) {
			if (candidate == null ? element == null : candidate.equals(element)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/** Each element mapped to its position; a repeated element keeps its first position. */
	public static <K> Map<K, Integer> getIndexMap(Collection<K> collection) {
		Map<K, Integer> map = new LinkedHashMap<K, Integer>();
		int i = 0;
		for (K element : collection) {
			if (!map.containsKey(element)) {
				map.put(element, i);
			}
			i++;
		}
		return map;
	}

	/** The value at the given position of a tuple's dimension values. */
	public static Integer getSelectedValue(int index, Collection<Integer> values) {
		if (values instanceof List) {
			return ((List<Integer>) values).get(index);
		}
		Iterator<Integer> iterator = values.iterator();
		for (int i = 0; i < index; i++) {
			iterator.next();
		}
		return iterator.next();
	}

	/** The values at the given positions, in the order of indices. */
	public static List<Integer> getSelectedValues(int[] indices, Collection<Integer> values) {
		List<Integer> all = values instanceof List ? (List<Integer>) values : new ArrayList<Integer>(values);
		List<Integer> selected = new ArrayList<Integer>(indices.length);
		for (int index : indices) {
			selected.add(all.get(index));
		}
		return selected;
	}

	public static boolean validString(String value) {
		return value != null && value.trim().length() > 0;
	}

	/**
	 * Orders two comparable values, and on a tie hands over to the next comparator of the chain.
	 */
	public static class Comparator<T> {

		private final Comparable<Object> first;
		private final Comparable<Object> second;
		private final Comparator<?> next;

		@SuppressWarnings("unchecked")
		public Comparator(Comparable<?> first, Comparable<?> second, Comparator<?> next) {
			this.first = (Comparable<Object>) first;
			this.second = (Comparable<Object>) second;
			this.next = next;
		}

		public int compare() {
			int retVal;
			if (first == null || second == null) {
				retVal = first == second ? 0 : (first == null ? -1 : 1);
			} else {
				retVal = Integer.signum(first.compareTo(second));
			}
			if (retVal == 0 && next != null) {
				return next.compare();
			}
			return retVal;
		}
	}

	/**
	 * Orders two collections: the smaller first, then by the names of their elements in iteration
	 * order; a tie goes to the next comparator of the chain.
	 */
	public static class CollectionCompartor {

		private final Collection<?> first;
		private final Collection<?> second;
		private final CollectionCompartor next;

		public CollectionCompartor(Collection<?> first, Collection<?> second, CollectionCompartor next) {
			this.first = first;
			this.second = second;
			this.next = next;
		}

		public int compare() {
			int retVal = compareCollections(first, second);
			if (retVal == 0 && next != null) {
				return next.compare();
			}
			return retVal;
		}
	}

	/** Orders two measure sets as CollectionCompartor does, by size and then by names. */
	public static class MeasureComparator {

		private final Collection<IMeasure> first;
		private final Collection<IMeasure> second;

		public MeasureComparator(Collection<IMeasure> first, Collection<IMeasure> second) {
			this.first = first;
			this.second = second;
		}

		public int compare() {
			return compareCollections(first, second);
		}
	}

	private static int compareCollections(Collection<?> first, Collection<?> second) {
		int firstSize = first == null ? 0 : first.size();
		int secondSize = second == null ? 0 : second.size();
		if (firstSize != secondSize) {
			return firstSize < secondSize ? -1 : 1;
		}
		if (firstSize == 0) {
			return 0;
		}
		Iterator<?> secondIterator = second.iterator();
		for (Object element : first) {
			int retVal = Integer.signum(nameOf(element).compareTo(nameOf(secondIterator.next())));
			if (retVal != 0) {
				return retVal;
			}
		}
		return 0;
	}

	private static String nameOf(Object element) {
		if (element instanceof IDimension) {
			return ((IDimension) element).getName();
		} else if (element instanceof IMeasure) {
			return ((IMeasure) element).getName();
		}
		return String.valueOf(element);
	}

	// ------------------------------------------------------------------ time

	/** The configured time zone of the server. */
	private static TimeZone getDefaultTimeZone() {
		return TimeZone.getTimeZone(RubixProperties.TimeZone.getValue());
	}

	/** A calendar in the configured time zone. */
	public static Calendar newCalendar() {
		return Calendar.getInstance(getDefaultTimeZone());
	}

	/** A calendar in the given zone, or in the configured one when it is null. */
	public static Calendar newCalendar(TimeZone timeZone) {
		return timeZone == null ? newCalendar() : Calendar.getInstance(timeZone);
	}

	/** The time zone id a request carries, or the configured one when it carries none. */
	public static String getTimeZone(Object timeZone) {
		return timeZone == null ? RubixProperties.TimeZone.getValue() : timeZone.toString();
	}

	public static TimeZone getTimeZone(String timeZoneId) {
		return timeZoneId == null ? getDefaultTimeZone() : TimeZone.getTimeZone(timeZoneId);
	}

	/**
	 * Start of the bin of the given granularity that holds time, in the calendar's zone: the first
	 * of the month, the Monday of the week, midnight, or the local multiple of a shorter
	 * granularity.
	 */
	private static long floor(long time, long granularity, Calendar calendar) {
		if (granularity <= 0) {
			return time;
		}
		if (granularity == TimeGranularity.MONTH.getGranularity()) {
			setStartOfDay(calendar, time);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			return calendar.getTimeInMillis() / MILLIS_IN_SECOND;
		}
		if (granularity == TimeGranularity.WEEK.getGranularity()) {
			setStartOfDay(calendar, time);
			int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
			calendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
			return calendar.getTimeInMillis() / MILLIS_IN_SECOND;
		}
		if (granularity == TimeGranularity.DAY.getGranularity()) {
			setStartOfDay(calendar, time);
			return calendar.getTimeInMillis() / MILLIS_IN_SECOND;
		}
		TimeZone zone = calendar.getTimeZone();
		long offset = zone.getOffset(time * MILLIS_IN_SECOND) / MILLIS_IN_SECOND;
		long floor = Math.floorDiv(time + offset, granularity) * granularity - offset;
		// Across a daylight saving change the bin start may lie in the other offset.
		long floorOffset = zone.getOffset(floor * MILLIS_IN_SECOND) / MILLIS_IN_SECOND;
		if (floorOffset != offset) {
			long shifted = Math.floorDiv(time + floorOffset, granularity) * granularity - floorOffset;
			if (shifted <= time) {
				floor = shifted;
			}
		}
		return floor;
	}

	private static void setStartOfDay(Calendar calendar, long time) {
		calendar.setTimeInMillis(time * MILLIS_IN_SECOND);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private static long ceiling(long time, long granularity, Calendar calendar) {
		long floor = floor(time, granularity, calendar);
		return floor == time ? time : getNextTimeFromGranularity(floor, granularity, calendar);
	}

	public static long floorFromGranularity(long time, long granularity) {
		return floor(time, granularity, newCalendar());
	}

	public static long ceilingFromGranularity(long time, long granularity) {
		return ceiling(time, granularity, newCalendar());
	}

	/** Floors in the given zone, or in the configured one when it is null. */
	public static Long floorFromGranularityAndTimeZone(long time, long granularity, TimeZone timeZone) {
		return floor(time, granularity, newCalendar(timeZone));
	}

	public static long floorToTimeZone(long time, TimeGranularity granularity) {
		return floor(time, granularity.getGranularity(), newCalendar());
	}

	public static long ceilingToTimeZone(long time, TimeGranularity granularity) {
		return ceiling(time, granularity.getGranularity(), newCalendar());
	}

	/** Floors in the zone of the given calendar. */
	public static Long floorToTimezone(long time, TimeGranularity granularity, Calendar calendar) {
		return floor(time, granularity.getGranularity(), calendar);
	}

	/** The rule times rounded up to the rule granularity; an open end (Integer.MAX_VALUE) stays open. */
	public static int ceiling(int time, TimeGranularity granularity) {
		return (int) Math.min(Integer.MAX_VALUE, ceilingFromGranularity(time, granularity.getGranularity()));
	}

	/** Floors to a cache level, as the level policies do. */
	public static long getFloorToLevel(long time, long level) {
		return floorFromGranularity(time, level);
	}

	/** One step of the granularity after time: a calendar month, week or day, else the length. */
	public static long getNextTimeFromGranularity(long time, long granularity, Calendar calendar) {
		return step(time, granularity, calendar, 1);
	}

	/** One step of the granularity before time. */
	public static long getPreviousTimeForGranularity(long time, long granularity, Calendar calendar) {
		return step(time, granularity, calendar, -1);
	}

	private static long step(long time, long granularity, Calendar calendar, int count) {
		int field;
		int amount = count;
		if (granularity == TimeGranularity.MONTH.getGranularity()) {
			field = Calendar.MONTH;
		} else if (granularity == TimeGranularity.WEEK.getGranularity()) {
			field = Calendar.DAY_OF_MONTH;
			amount = 7 * count;
		} else if (granularity == TimeGranularity.DAY.getGranularity()) {
			field = Calendar.DAY_OF_MONTH;
		} else {
			return time + count * granularity;
		}
		calendar.setTimeInMillis(time * MILLIS_IN_SECOND);
		calendar.add(field, amount);
		return calendar.getTimeInMillis() / MILLIS_IN_SECOND;
	}

	/** The end of numPoints steps of level from startTime. */
	public static long getEndTimeFromLevel(long startTime, long level, int numPoints) {
		Calendar calendar = newCalendar();
		long time = startTime;
		for (int i = 0; i < numPoints; i++) {
			time = getNextTimeFromGranularity(time, level, calendar);
		}
		return time;
	}

	/** The start of numPoints steps of level that end at endTime. */
	public static long getStartTimeFromLevel(long endTime, long level, int numPoints) {
		Calendar calendar = newCalendar();
		long time = endTime;
		for (int i = 0; i < numPoints; i++) {
			time = getPreviousTimeForGranularity(time, level, calendar);
		}
		return time;
	}

	/** Every step of the granularity from startTime up to, but not including, endTime. */
	public static List<Long> getAllIntervals(long startTime, long endTime, long granularity) {
		return getAllIntervalsAtTZ(startTime, endTime, granularity, null);
	}

	/** As getAllIntervals, stepping calendar units in the given zone (the configured one if null). */
	public static List<Long> getAllIntervalsAtTZ(long startTime, long endTime, long granularity, TimeZone timeZone) {
		List<Long> times = new ArrayList<Long>();
		if (granularity <= 0) {
			return times;
		}
		Calendar calendar = newCalendar(timeZone);
		for (long time = startTime; time < endTime; time = getNextTimeFromGranularity(time, granularity, calendar)) {
			times.add(time);
		}
		return times;
	}

	/** The number of whole days from startTime to endTime in the calendar's zone. */
	public static int daysBetween(long startTime, long endTime, Calendar calendar) {
		int days = 0;
		long time = startTime;
		while (getNextTimeFromGranularity(time, TimeGranularity.DAY.getGranularity(), calendar) <= endTime) {
			time = getNextTimeFromGranularity(time, TimeGranularity.DAY.getGranularity(), calendar);
			days++;
		}
		return days;
	}

	/** The month before the one that holds time: its first second and the first of time's month. */
	public static long[] getPreviousMonthStartEndTime(long time) {
		Calendar calendar = newCalendar();
		long end = floor(time, TimeGranularity.MONTH.getGranularity(), calendar);
		long start = getPreviousTimeForGranularity(end, TimeGranularity.MONTH.getGranularity(), calendar);
		return new long[] { start, end };
	}

	/** Midnight that starts tomorrow in the configured zone, in seconds. */
	public static long getStartTimeOfNextDay() {
		Calendar calendar = newCalendar();
		setStartOfDay(calendar, System.currentTimeMillis() / MILLIS_IN_SECOND);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis() / MILLIS_IN_SECOND;
	}

	/** Days from the calendar's day to the next given day of the week (Calendar.MONDAY ...); 7 when it is that day. */
	public static int getFutureDayShift(Calendar calendar, int dayOfWeek) {
		int shift = (dayOfWeek - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		return shift == 0 ? 7 : shift;
	}

	/** A new calendar at the start of the day that lies days after the given one. */
	public static Calendar getDayAfterGivenTime(Calendar calendar, int days) {
		Calendar result = (Calendar) calendar.clone();
		result.add(Calendar.DAY_OF_MONTH, days);
		result.set(Calendar.HOUR_OF_DAY, 0);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	/** The hour of the day of time (seconds) in the calendar's zone. */
	public static int getHour(long time, Calendar calendar) {
		calendar.setTimeInMillis(time * MILLIS_IN_SECOND);
		return calendar.get(calendarField);
	}

	/** An hour of the day as the epoch second of that hour on 1 January 1970 UTC. */
	public static long getTimeInSecUTC(int hour) {
		return hour * SECONDS_IN_HOUR;
	}

	/** The smallest granularity there is; it moves a time just inside the next bin of any level. */
	public static long getMinTimeGran(Long level) {
		long min = level == null ? Long.MAX_VALUE : level;
		for (TimeGranularity granularity : TimeGranularity.values()) {
			min = Math.min(min, granularity.getGranularity());
		}
		return min;
	}

	/** A time in seconds as a date in the configured zone, followed by the seconds. */
	public static String humanReadableTimeStamp(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		format.setTimeZone(getDefaultTimeZone());
		return format.format(new Date(time * MILLIS_IN_SECOND)) + " (" + time + ")";
	}

	/** The span between two times in milliseconds, e.g. "1 min 5 sec 20 ms". */
	public static String humanReadableTimeInterval(long startMillis, long endMillis) {
		long millis = endMillis - startMillis;
		StringBuilder builder = new StringBuilder();
		if (millis < 0) {
			builder.append('-');
			millis = -millis;
		}
		long hours = millis / 3600000L;
		long minutes = (millis / 60000L) % 60;
		long seconds = (millis / 1000L) % 60;
		if (hours > 0) {
			builder.append(hours).append(" hr ");
		}
		if (hours > 0 || minutes > 0) {
			builder.append(minutes).append(" min ");
		}
		if (hours > 0 || minutes > 0 || seconds > 0) {
			builder.append(seconds).append(" sec ");
		}
		return builder.append(millis % 1000).append(" ms").toString();
	}

	/**
	 * Parses a level map such as "5m:26000;1h:100;1M:12": each level, by retention name, as a count
	 * of minutes, hours, days or months ("15m", "12h", "31d") or in seconds, with its number of
	 * points, sorted by level.
	 */
	public static SortedMap<Long, Integer> getLevelPointMap(String levelPoints) {
		SortedMap<Long, Integer> map = new TreeMap<Long, Integer>();
		if (levelPoints == null) {
			return map;
		}
		for (String entry : levelPoints.split(";")) {
			if (entry.trim().isEmpty()) {
				continue;
			}
			String[] levelAndPoints = entry.split(":");
			if (levelAndPoints.length != 2) {
				throw new IllegalArgumentException("Invalid level:points entry " + entry + " in " + levelPoints);
			}
			String levelName = levelAndPoints[0].trim();
			long level;
			TimeGranularity granularity = TimeGranularity.getTimeGranularityForVariableRetentionName(levelName);
			if (granularity != null) {
				level = granularity.getGranularity();
			} else if (levelName.matches("\\d+[mhdM]")) {
				long[] unitSeconds = { 60L, 3600L, 24 * 3600L, TimeGranularity.MONTH.getGranularity() };
				level = Long.parseLong(levelName.substring(0, levelName.length() - 1))
						* unitSeconds["mhdM".indexOf(levelName.charAt(levelName.length() - 1))];
			} else {
				try {
					level = Long.parseLong(levelName);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Invalid level " + levelName + " in " + levelPoints, e);
				}
			}
			map.put(level, Integer.parseInt(levelAndPoints[1].trim()));
		}
		return map;
	}

	/**
	 * A level map for disk persistence; each level must combine its points into a whole bin. One
	 * point is a whole bin of any level.
	 */
	public static SortedMap<Long, Integer> getDiskPersistLevelPointMap(String levelPoints) {
		SortedMap<Long, Integer> map = getLevelPointMap(levelPoints);
		for (Entry<Long, Integer> entry : map.entrySet()) {
			if (entry.getValue() != 1 && (TimeGranularity.getTimeGranularity(entry.getKey()) == null
					|| !TimeGranFinder.validateLevelAndPoints(entry.getKey(), entry.getValue()))) {
				throw new IllegalArgumentException("Invalid disk persist combine points " + entry.getValue()
						+ " for level " + entry.getKey() + " in " + levelPoints);
			}
		}
		return map;
	}

	// ------------------------------------------------------------------ measures

	public static boolean isDoubleDataType(IMeasure measure) {
		return measure != null && Double.class.equals(measure.getDataType());
	}

	/** True when every measure holds doubles (all measures of a table share one type). */
	public static boolean isDoubleDataType(Collection<? extends IMeasure> measures) {
		if (measures != null) {
			for (IMeasure measure : measures) {
				if (!isDoubleDataType(measure)) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isStringDataType(IMeasure measure) {
		return measure != null && String.class.equals(measure.getDataType());
	}

	/** Measures that are neither doubles nor strings hold their values in byte buffers. */
	public static boolean isByteArrayMeasure(IMeasure measure) {
		return measure != null && !isDoubleDataType(measure) && !isStringDataType(measure);
	}

	public static boolean isAVSMeasure(Collection<? extends IMeasure> measures) {
		if (measures != null) {
			for (IMeasure measure : measures) {
				if (measure.isAttributeValueSketch()) {
					return true;
				}
			}
		}
		return false;
	}

	/** The measures the response filters test, in filter order. */
	public static LinkedHashSet<IMeasure> getIMeasures(Collection<FilterOperation> filters) {
		LinkedHashSet<IMeasure> measures = new LinkedHashSet<IMeasure>();
		if (filters != null) {
			for (FilterOperation filter : filters) {
				if (filter != null && filter.getMeasure() != null) {
					measures.add(filter.getMeasure());
				}
			}
		}
		return measures;
	}

	public static List<IMeasure> deriveDependentMeasures(Collection<IMeasure> measures, IMeasureProcessorMap measureProcessorMap) {
		return ProcessorUtils.deriveDependentMeasures(new ArrayList<IMeasure>(measures), measureProcessorMap);
	}

	/** Every measure the given one is computed from, directly or not, without itself. */
	public static Set<IMeasure> getDependentMeasures(IMeasure measure, IMeasureProcessorMap measureProcessorMap) {
		List<IMeasure> single = new ArrayList<IMeasure>();
		single.add(measure);
		Set<IMeasure> dependent = new LinkedHashSet<IMeasure>(deriveDependentMeasures(single, measureProcessorMap));
		dependent.remove(measure);
		return dependent;
	}

	/** A measure value rounded to the nearest whole number. */
	public static double roundMeasureValue(double value) {
		return Math.round(value);
	}

	/** A value rounded half up to the given number of decimal places. */
	public static double roundDoubleValue(double value, int decimalPlaces) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return new java.math.BigDecimal(Double.toString(value))
				.setScale(decimalPlaces, java.math.RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Merges the values one tuple has at several sample times into one value with the measure's
	 * aggregation function (a horizontal merge).
	 */
	public static double mergeDoubles(INumericFunction function, Collection<?> values, Collection<?> tuple,
			Collection<IDimension> dimensions) {
		AggregationContext context = new AggregationContext(tuple, dimensions, DataMergeType.HORIZONTAL);
		double result = function.init();
		for (Object value : values) {
			if (value != null) {
				result = function.compute(result, ((Number) value).doubleValue(), context);
			}
		}
		return result;
	}

	/**
	 * Merges the tuple maps of one segment into one map: for each tuple, the measures at the given
	 * indices are merged over every map that has the tuple, doubles with their aggregation
	 * functions, buffers with their binary functions (totalTime fills empty slots of a horizontal
	 * merge). With tupleIDs2Add only those tuples are merged, each with its filter values.
	 */
	@SuppressWarnings("unchecked")
	public static <M> Map<Integer, M> mergeMulti(boolean isDoubleDataType, List<? extends Map<Integer, ?>> tupleMaps,
			int[] measureIndices, List<IMeasure> measures, Long totalTime, Map<Integer, ArrayList<Integer>> tupleIDs2Add,
			DataMergeType mergeType, Integer segmentId, RubixCache cache) {
		Map<Integer, List<Object>> valuesByTuple = new LinkedHashMap<Integer, List<Object>>();
		for (Map<Integer, ?> tupleMap : tupleMaps) {
			if (tupleMap == null) {
				continue;
			}
			for (Entry<Integer, ?> entry : tupleMap.entrySet()) {
				if (entry.getValue() == null || (tupleIDs2Add != null && !tupleIDs2Add.containsKey(entry.getKey()))) {
					continue;
				}
				List<Object> values = valuesByTuple.get(entry.getKey());
				if (values == null) {
					values = new ArrayList<Object>();
					valuesByTuple.put(entry.getKey(), values);
				}
				values.add(entry.getValue());
			}
		}
		Map<Integer, M> result = new LinkedHashMap<Integer, M>();
		for (Entry<Integer, List<Object>> entry : valuesByTuple.entrySet()) {
			Integer tupleId = entry.getKey();
			if (isDoubleDataType) {
				Collection<Integer> tuple = cache == null ? null : cache.getDimensionValuesForTupleId(tupleId, segmentId);
				Collection<IDimension> dimensions = cache == null || tuple == null ? new ArrayList<IDimension>() : cache.getDimensions();
				AggregationContext context = new AggregationContext(tuple, dimensions, mergeType);
				double[] merged = null;
				for (Object value : entry.getValue()) {
					// Cached points come as the compact object's ByteBuffer, measure k at byte k * 8.
					if (value instanceof ByteBuffer) {
						ByteBuffer buffer = (ByteBuffer) value;
						double[] values = new double[buffer.capacity() / 8];
						for (int i = 0; i < values.length; i++) {
							values[i] = buffer.getDouble(i * 8);
						}
						value = values;
					}
					double[] values = (double[]) value;
					if (merged == null) {
						merged = new double[measureIndices.length];
						for (int i = 0; i < measureIndices.length; i++) {
							merged[i] = values[measureIndices[i]];
						}
					} else {
						for (int i = 0; i < measureIndices.length; i++) {
							merged[i] = measures.get(i).getAggregationFunction().compute(merged[i], values[measureIndices[i]], context);
						}
					}
				}
				result.put(tupleId, (M) merged);
			} else {
				List<ByteBuffer[]> buffers = new ArrayList<ByteBuffer[]>();
				for (Object value : entry.getValue()) {
					buffers.add((ByteBuffer[]) value);
				}
				ArrayList<Integer> keys = tupleIDs2Add == null ? null : tupleIDs2Add.get(tupleId);
				result.put(tupleId, (M) computeAll(measures, buffers, measureIndices, mergeType, null, totalTime, keys));
			}
		}
		return result;
	}

	/**
	 * Merges many buffer rows at once: slot i of the result merges slot measureIndices[i] of every
	 * row with measure i's binary function, vertically or horizontally (with the empty-slot flags
	 * and filler of a horizontal merge). keys are the filter values the merge keeps to.
	 */
	public static ByteBuffer[] computeAll(List<IMeasure> measures, List<ByteBuffer[]> rows, int[] measureIndices,
			DataMergeType mergeType, byte[] emptyBufferPositions, Long nullFillerValue, ArrayList<Integer> keys) {
		ByteBuffer[] result = new ByteBuffer[measureIndices.length];
		for (int i = 0; i < measureIndices.length; i++) {
			ArrayList<java.nio.ByteBuffer> buffers = new ArrayList<java.nio.ByteBuffer>(rows.size());
			for (ByteBuffer[] row : rows) {
				ByteBuffer buffer = row[measureIndices[i]];
				if (buffer != null) {
					buffers.add(buffer.getJavaByteBuffer());
				}
			}
			if (mergeType == DataMergeType.HORIZONTAL) {
				result[i] = measures.get(i).getBinaryFunction().computeAllHorizontal(buffers, emptyBufferPositions, nullFillerValue, keys);
			} else {
				result[i] = measures.get(i).getBinaryFunction().computeAllVertical(buffers, keys);
			}
		}
		return result;
	}

	/** The sorted union of two sample time lists. */
	public static long[] mergeSampleTimes(long[] first, long[] second) {
		TreeSet<Long> times = new TreeSet<Long>();
		if (first != null) {
			for (long time : first) {
				times.add(time);
			}
		}
		if (second != null) {
			for (long time : second) {
				times.add(time);
			}
		}
		long[] merged = new long[times.size()];
		int i = 0;
		for (Long time : times) {
			merged[i++] = time;
		}
		return merged;
	}

	public static boolean isAllZero(double[] values) {
		for (double value : values) {
			if (value != 0) {
				return false;
			}
		}
		return true;
	}

	/** True when every expected time stamp has a sample. */
	public static boolean isCompleteTimeSeries(Set<Long> allTimeStamps, long[] sampleTimes) {
		Set<Long> present = new HashSet<Long>();
		if (sampleTimes != null) {
			for (long time : sampleTimes) {
				present.add(time);
			}
		}
		return present.containsAll(allTimeStamps);
	}

	/** One value per measure, each its aggregation function's initial value. */
	public static double[] createInitialisedDoubleArray(List<IMeasure> measures) {
		double[] values = new double[measures.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = measures.get(i).getAggregationFunction().init();
		}
		return values;
	}

	/** Initial values laid out [sample][measure]. */
	public static double[][] createInitialisedDoubleArray(List<IMeasure> measures, long[] sampleTimes) {
		double[][] values = new double[sampleTimes.length][];
		for (int i = 0; i < values.length; i++) {
			values[i] = createInitialisedDoubleArray(measures);
		}
		return values;
	}

	/** One buffer per measure, each its binary function's initial value. */
	public static ByteBuffer[] createInitialisedByteBuffer(List<IMeasure> measures) {
		ByteBuffer[] values = new ByteBuffer[measures.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = measures.get(i).getBinaryFunction().init();
		}
		return values;
	}

	/** Initial buffers laid out [sample][measure]. */
	public static ByteBuffer[][] createInitialisedByteBuffer(List<IMeasure> measures, long[] sampleTimes) {
		ByteBuffer[][] values = new ByteBuffer[sampleTimes.length][];
		for (int i = 0; i < values.length; i++) {
			values[i] = createInitialisedByteBuffer(measures);
		}
		return values;
	}

	/** A value of a double measure as Double[]: from double[], Double[] or a single number. */
	public static Double[] getDoubleArray(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Double[]) {
			return (Double[]) value;
		}
		if (value instanceof double[]) {
			double[] values = (double[]) value;
			Double[] result = new Double[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = values[i];
			}
			return result;
		}
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			Double[] result = new Double[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = values[i] == null ? null : ((Number) values[i]).doubleValue();
			}
			return result;
		}
		return new Double[] { ((Number) value).doubleValue() };
	}

	// ------------------------------------------------------------------ buffers

	public static ByteBuffer byteArrayToByteBuffer(byte[] bytes) {
		return bytes == null ? null : ByteBuffer.wrap(bytes);
	}

	/** The bytes up to the buffer's limit, copied. */
	public static byte[] byteBufferToByteArray(ByteBuffer buffer) {
		if (buffer == null || buffer.getJavaByteBuffer() == null) {
			return null;
		}
		java.nio.ByteBuffer source = buffer.getJavaByteBuffer().duplicate();
		source.position(0);
		byte[] bytes = new byte[source.limit()];
		source.get(bytes);
		return bytes;
	}

	/** Cuts each buffer down to the width its measure's binary function needs. */
	public static void trimByteBuffer(ByteBuffer[] buffers, Collection<IMeasure> measures) {
		int i = 0;
		for (IMeasure measure : measures) {
			if (i >= buffers.length) {
				break;
			}
			ByteBuffer buffer = buffers[i];
			if (buffer != null && buffer.getJavaByteBuffer() != null) {
				int width = measure.getBinaryFunction().getRequiredByteBufferWidth(buffer);
				if (width < buffer.capacity()) {
					java.nio.ByteBuffer source = buffer.getJavaByteBuffer().duplicate();
					source.position(0);
					source.limit(width);
					java.nio.ByteBuffer trimmed = java.nio.ByteBuffer.allocate(width);
					trimmed.put(source);
					trimmed.rewind();
					buffers[i] = new ByteBuffer(trimmed);
				}
			}
			i++;
		}
	}

	/** Frees the memory of a direct buffer now instead of at garbage collection. */
	public static void freeDirectBuffer(DirectBuffer buffer) {
		if (buffer == null) {
			return;
		}
		Cleaner cleaner = buffer.cleaner();
		if (cleaner != null) {
			cleaner.clean();
		}
	}

	/** A buffer of the given size in the given store: the heap, or direct memory otherwise. */
	public static ByteBuffer getByteBuffer(int size, DataStore store) {
		if (store == null || store == DataStore.HEAP) {
			return ByteBuffer.allocate(size);
		}
		return ByteBuffer.allocateDirect(size);
	}

	/** Heap bytes of a String of the given length: the object plus its char array, 8-aligned. */
	public static long getStringSizeInBytes(int length) {
		long object = 24;
		long chars = 16 + 2L * length;
		return align8(object) + align8(chars);
	}

	private static long align8(long size) {
		return (size + 7) / 8 * 8;
	}

	/**
	 * Bloom filter bit arrays as the store sends them: bit b is bit (b % 8) of byte b / 8 and an
	 * element sets the bits of {@link #HASH_COUNT} hashes over every bit of the buffer.
	 */
	public static class BloomFilterOperator {

		static final int HASH_COUNT = 3;

		/** The union of filters of one size: the bitwise or of every buffer. */
		public java.nio.ByteBuffer aggregate(Iterable<java.nio.ByteBuffer> buffers) {
			byte[] merged = null;
			for (java.nio.ByteBuffer buffer : buffers) {
				if (buffer == null || buffer.capacity() == 0) {
					continue;
				}
				if (merged == null) {
					merged = new byte[buffer.capacity()];
				}
				if (buffer.capacity() != merged.length) {
					throw new IllegalArgumentException("Bloom filters of different sizes can't be merged: "
							+ merged.length + " and " + buffer.capacity());
				}
				for (int i = 0; i < merged.length; i++) {
					merged[i] |= buffer.get(i);
				}
			}
			return java.nio.ByteBuffer.wrap(merged == null ? new byte[0] : merged);
		}

		/** The elements the filter may hold; an empty filter holds none. */
		public Set<Integer> getPresentElements(java.nio.ByteBuffer buffer, Collection<Integer> elements) {
			Set<Integer> present = new HashSet<Integer>();
			if (buffer == null || buffer.capacity() == 0 || elements == null) {
				return present;
			}
			long bits = buffer.capacity() * 8L;
			for (Integer element : elements) {
				boolean all = true;
				for (int k = 0; k < HASH_COUNT && all; k++) {
					long bit = hash(element, k, bits);
					all = (buffer.get((int) (bit / 8)) & (1 << (bit % 8))) != 0;
				}
				if (all) {
					present.add(element);
				}
			}
			return present;
		}

		/** The k-th bit position of an element: double hashing of the mixed element value. */
		static long hash(int element, int k, long bits) {
			long h1 = mix(element);
			long h2 = mix(element ^ 0x5bd1e995) | 1L;
			return Math.floorMod(h1 + k * h2, bits);
		}

		private static long mix(long value) {
			value ^= value >>> 33;
			value *= 0xff51afd7ed558ccdL;
			value ^= value >>> 33;
			value *= 0xc4ceb9fe1a85ec53L;
			value ^= value >>> 33;
			return value;
		}
	}

	// ------------------------------------------------------------------ cluster and errors

	/** Rethrows the first RubixException in the cause chain; returns when there is none. */
	public static void throwIfRubixException(Throwable throwable) {
		RubixException rubixException = getRubixException(throwable);
		if (rubixException != null) {
			throw rubixException;
		}
	}

	public static RubixException getRubixException(Throwable throwable) {
		return findCause(RubixException.class, throwable);
	}

	public static TopologyMismatchException getTopologyMismatchException(Throwable throwable) {
		return findCause(TopologyMismatchException.class, throwable);
	}

	/** True when the throwable or one of its causes is of the given type. */
	public static boolean isCause(Class<? extends Throwable> type, Throwable throwable) {
		return findCause(type, throwable) != null;
	}

	private static <T extends Throwable> T findCause(Class<T> type, Throwable throwable) {
		Set<Throwable> seen = new HashSet<Throwable>();
		for (Throwable current = throwable; current != null && seen.add(current); current = current.getCause()) {
			if (type.isInstance(current)) {
				return type.cast(current);
			}
		}
		return null;
	}

	public static boolean isSchedulerQuery(QueryRequestMode mode) {
		return mode == QueryRequestMode.SCHEDULER;
	}

	/** True on a thread of the schedulers, which run the scheduled and prefetch queries. */
	public static boolean isSchedulerSession() {
		return Thread.currentThread().getName().startsWith(SCHEDULER_THREAD_PREFIX);
	}

	/** The one timer of the process, on a daemon thread, for the call monitors. */
	public static Timer getTimerService() {
		if (timerService == null) {
			synchronized (Utility.class) {
				if (timerService == null) {
					timerService = new Timer("RubixTimerService", true);
				}
			}
		}
		return timerService;
	}

	public static void rollbackIfStillOpen(Session session) {
		DatabaseUtil.rollbackIfStillOpen(session);
	}

	/** Closes quietly; a failure is only logged. */
	public static void closeStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			logger.warn("Error closing stream", e);
		}
	}

	// ------------------------------------------------------------------ cubes

	/** The generic dimensions keyed by their dimension. */
	public static Map<IDimension, IGenericDimension> createDimensionsMap(Collection<IGenericDimension> genericDimensions) {
		Map<IDimension, IGenericDimension> map = new LinkedHashMap<IDimension, IGenericDimension>();
		if (genericDimensions != null) {
			for (IGenericDimension genericDimension : genericDimensions) {
				if (genericDimension.getIDimension() != null) {
					map.put(genericDimension.getIDimension(), genericDimension);
				}
			}
		}
		return map;
	}

	/** The dimensions of the cached generic dimensions. */
	public static Set<IDimension> getCachedDimensions(Collection<IGenericDimension> genericDimensions) {
		Set<IDimension> dimensions = new LinkedHashSet<IDimension>();
		if (genericDimensions != null) {
			for (IGenericDimension genericDimension : genericDimensions) {
				if (genericDimension.isCachedDimension()) {
					dimensions.add(genericDimension.getIDimension());
				}
			}
		}
		return dimensions;
	}

	/** The generic dimensions that are not cached and need mapping. */
	public static Set<IGenericDimension> getNonCachedDimension(Collection<IGenericDimension> genericDimensions) {
		Set<IGenericDimension> dimensions = new LinkedHashSet<IGenericDimension>();
		if (genericDimensions != null) {
			for (IGenericDimension genericDimension : genericDimensions) {
				if (!genericDimension.isCachedDimension()) {
					dimensions.add(genericDimension);
				}
			}
		}
		return dimensions;
	}

	/** The cube's keys whose value its GMF filter does not fix. */
	@SuppressWarnings("deprecation")
	public static Set<IDimension> getNonStaticKeys(ICube cube) {
		Set<IDimension> keys = new LinkedHashSet<IDimension>();
		if (cube.getKeys() != null) {
			keys.addAll(cube.getKeys());
		}
		Map<IDimension, Integer> staticKeys = cube.getFilterForGMF();
		if (staticKeys != null) {
			keys.removeAll(staticKeys.keySet());
		}
		return keys;
	}

	/**
	 * The key values of a keyed cube that the filters select: for each filter that gives a value
	 * to every key, a map of key to value in the cube's key order. A cube without keys gets none.
	 */
	public static Set<Map<IDimension, Integer>> getKeyMap(FilterRequest filterRequest, ICube cube) {
		Set<Map<IDimension, Integer>> keyMaps = new LinkedHashSet<Map<IDimension, Integer>>();
		if (filterRequest == null || isNullOrEmpty(cube.getKeys())) {
			return keyMaps;
		}
		Collection<Map<IDimension, Integer>> filters = filterRequest.getLegacyFilterMap();
		if (filters == null) {
			return keyMaps;
		}
		for (Map<IDimension, Integer> filter : filters) {
			LinkedHashMap<IDimension, Integer> keyMap = new LinkedHashMap<IDimension, Integer>();
			for (IDimension key : cube.getKeys()) {
				if (filter.get(key) != null) {
					keyMap.put(key, filter.get(key));
				}
			}
			if (keyMap.size() == cube.getKeys().size()) {
				keyMaps.add(keyMap);
			}
		}
		return keyMaps;
	}

	public static boolean isTreeCache(ICube cube) {
		return isTreeCacheType(cube.getCacheType());
	}

	private static boolean isTreeCacheType(ICacheType cacheType) {
		return cacheType == CacheType.ALL_TREE || cacheType == CacheType.SINGLE_ENTITY_TREE;
	}

	/**
	 * Whether a cube's data is fetched and cached as aggregates: only aggregate cubes that get a
	 * point cache. The others get a tree cache, whose levels are filled with time series.
	 */
	public static boolean useAggregate(Collection<IMeasure> measures, boolean isAggregate, ICacheType cacheType) {
		return isAggregate && CacheUtils.isPointCache((CacheType) cacheType, measures);
	}

	// ------------------------------------------------------------------ tables and requests

	/**
	 * Joins the tables of the sub-requests into one table holding allMeasures: each record's
	 * outputMeasure is the dependent measure merged with its aggregation function over every table
	 * that has the record (for time series, sample time by sample time).
	 */
	public static IndexedTable mergeTables(IRequest request, Map<IRequest, IndexedTable> dependentTables, IMeasure outputMeasure,
			IMeasure dependentMeasure, Set<IMeasure> allMeasures) {
		if (isNullOrEmpty(dependentTables)) {
			return null;
		}
		IndexedTable first = dependentTables.values().iterator().next();
		boolean isAggregate = first.isAggregate();
		IndexedTable result = IndexedTableFactory.getIndexedTableDimension(new ArrayList<IMeasure>(allMeasures), first.getTable(), isAggregate);
		int outputIndex = result.getIndexForMeasure(outputMeasure);
		INumericFunction function = outputMeasure.getAggregationFunction();
		Map<Collection<Integer>, TreeMap<Long, Double>> merged = new LinkedHashMap<Collection<Integer>, TreeMap<Long, Double>>();
		for (IndexedTable table : dependentTables.values()) {
			int sourceIndex = table.getIndexForMeasure(dependentMeasure);
			for (int i = 0; i < table.getNumberOfRecords(); i++) {
				IRecord record = table.getRecord(i);
				Collection<Integer> key = new ArrayList<Integer>(record.getDimensionValues());
				TreeMap<Long, Double> values = merged.get(key);
				if (values == null) {
					values = new TreeMap<Long, Double>();
					merged.put(key, values);
				}
				if (isAggregate) {
					add(values, 0L, record.getAggrMeasureValue(sourceIndex), function);
				} else {
					for (int sample = 0; sample < record.getNumberOfSamples(); sample++) {
						add(values, record.getSampleTime(sample), record.getMeasureValue(sourceIndex, sample), function);
					}
				}
				IRecord target = result.getOrCreateRecord(record);
				if (isAggregate) {
					target.setMeasureValue(outputIndex, values.get(0L));
				} else {
					long[] sampleTimes = new long[values.size()];
					double[] measureValues = new double[values.size()];
					int j = 0;
					for (Entry<Long, Double> value : values.entrySet()) {
						sampleTimes[j] = value.getKey();
						measureValues[j++] = value.getValue();
					}
					target.setSampleTimes(sampleTimes);
					target.setMeasureValue(outputIndex, measureValues);
				}
			}
		}
		return result;
	}

	private static void add(Map<Long, Double> values, Long time, double value, INumericFunction function) {
		Double existing = values.get(time);
		values.put(time, existing == null ? value : function.compute(existing, value));
	}

	/** The dependent data grouped by the entity's dimensions, one aggregate per group. */
	@SuppressWarnings("unchecked")
	public static Map<Collection<String>, double[]> getAggrData(IndexedTable dependentData, TrimmerEntity entity) {
		return (Map<Collection<String>, double[]>) transform(dependentData, entity).getAggregate();
	}

	/** The dependent data grouped by the entity's dimensions, one value per sample time and group. */
	@SuppressWarnings("unchecked")
	public static Map<Collection<String>, ConcurrentHashMap<Long, double[]>> getTimeseriesData(IndexedTable dependentData,
			TrimmerEntity entity) {
		return (Map<Collection<String>, ConcurrentHashMap<Long, double[]>>) transform(dependentData, entity).getTimeseries();
	}

	private static AggregatedData transform(Table table, ICube entity) {
		return TransformationEngine.getInstance().transform(table, asLinkedHashSet(entity), null).get(entity);
	}

	/**
	 * The table regrouped on the entity's dimensions with the entity's measures, as a new
	 * aggregate or time series table over the same times.
	 */
	@SuppressWarnings("unchecked")
	public static Table transformAggrTableDimensionsOnly(IndexedTable table, TrimmerEntity entity, boolean isAggregate) {
		AggregatedData data = transform(table, entity);
		boolean isDouble = isDoubleDataType(entity.getOutputMeasures());
		if (isAggregate) {
			Map<Collection<Integer>, Object> rows = (Map<Collection<Integer>, Object>) data.getAggregate();
			AggrTableImpl result = new AggrTableImpl(entity.getOutputDimensions(), entity.getOutputMeasures(),
					table.getDataTimeGranularity(), rows.size(), table.getStartTime(), table.getEndTime());
			for (Entry<Collection<Integer>, Object> row : rows.entrySet()) {
				if (isDouble) {
					result.addAggregate(FastInts.toArray(row.getKey()), (double[]) row.getValue());
				} else {
					result.addAggregate(FastInts.toArray(row.getKey()), (ByteBuffer[]) row.getValue());
				}
			}
			return result;
		}
		Map<Collection<Integer>, Map<Long, Object>> rows = (Map<Collection<Integer>, Map<Long, Object>>) data.getTimeseries();
		TimeseriesTableImpl result = new TimeseriesTableImpl(entity.getOutputDimensions(), entity.getOutputMeasures(),
				table.getDataTimeGranularity(), rows.size(), table.getStartTime(), table.getEndTime());
		for (Entry<Collection<Integer>, Map<Long, Object>> row : rows.entrySet()) {
			if (isDouble) {
				result.addTimeSeries(FastInts.toArray(row.getKey()), new TreeMap<Long, double[]>((Map) row.getValue()));
			} else {
				result.addTimeSeriesBitArray(FastInts.toArray(row.getKey()), new TreeMap<Long, ByteBuffer[]>((Map) row.getValue()));
			}
		}
		return result;
	}

	/** The request for the previous period, or null when that period is empty or before time 0. */
	public static IRequest getRequestForGrowth(IRequest request, long[] previousStartEndTime) {
		if (!isValidGrowthPeriod(previousStartEndTime)) {
			return null;
		}
		Request growthRequest = new Request(request);
		growthRequest.setStartTime((int) previousStartEndTime[0]);
		growthRequest.setEndTime((int) previousStartEndTime[1]);
		return growthRequest;
	}

	/** The query for the previous period, or null when that period is empty or before time 0. */
	public static IQueryRequest getRequestForGrowth(IQueryRequest request, long[] previousStartEndTime) {
		if (!isValidGrowthPeriod(previousStartEndTime)) {
			return null;
		}
		QueryRequest growthRequest = new QueryRequest(request);
		growthRequest.setStartTime(previousStartEndTime[0]);
		growthRequest.setEndTime(previousStartEndTime[1]);
		return growthRequest;
	}

	private static boolean isValidGrowthPeriod(long[] startEndTime) {
		return startEndTime != null && startEndTime.length == 2 && startEndTime[0] >= 0
				&& startEndTime[0] < startEndTime[1];
	}
}
