/*
 * Loads per-key cache eviction settings from evictiondetails.properties into a static map when the
 * class initializes, and answers lookups against that map. Unset retention maps are filled from
 * RubixProperties defaults during lookup. Each value is either a bare integer threshold or a
 * pipe-separated list of a policy class and level-point maps parsed by Utility. The class also
 * keeps one map per thread through a ThreadLocal, builds objects reflectively from a constructor
 * string, and decides whether a cache may use point caching. The private static map is assigned
 * only once, at class initialization, so later edits to the file are not seen.
 */
package com.welmerix.rubix.cache.util;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.EvictionDetails;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.util.Utility;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CacheUtils {

	private static Logger logger = LoggerFactory.getLogger(CacheUtils.class);
	/**
	 * Holds one map per thread: getCachedElement returns only what setCachedElement stored on the
	 * same thread, and recycle sets it to null so a pooled thread does not carry the previous map
	 * into its next task.
	 */
	private static ThreadLocal<Map<Object, Object>> threadLocal = new ThreadLocal<Map<Object, Object>>();
	
	/**
	 * Every lookup below reads this map, and getEvictionDetails writes default maps into its
	 * entries in place, so those defaults persist for later callers of the same key.
	 */
	private static Map<String, EvictionDetails> evictionDetailsMap = parseEvictionDetailsMapFromFile();
	
	/**
	 * Point count given to the requested granularity in getEvictionDetails when the timeseries
	 * level map has no entry for it.
	 */
	protected static final int TMS_BASEGRAN_POINTS = 744;

	public static void setCachedElement(Map<Object, Object> cachedElement) {
		threadLocal.set(cachedElement);
	}
	
	public static Map<Object, Object> getCachedElement() {
		return threadLocal.get();
	}
	
	public static void recycle() {
		threadLocal.set(null);
	}
	
	/**
	 * parse the property file and produce the memory eviction details map
	 */
	public static Map<String, EvictionDetails> parseEvictionDetailsMapFromFile() {
		
		// Keys that fail to parse are logged and left out, so the result holds only entries that
		// parsed fully.
		Map<String, EvictionDetails> evictionDetailsMap = new HashMap<String, EvictionDetails>();
		
		try {
			PropertiesConfiguration properties = new PropertiesConfiguration();
			// Keeps commas inside a value as literal text, so only "|" splits a value below.
			properties.setDelimiterParsingDisabled(true);
			properties.load("evictiondetails.properties");
			Iterator<?> keySet = properties.getKeys();
			while (keySet.hasNext()) {
				String key = (String)keySet.next();
				String value = properties.getString(key);
				if (value != null) {
					
					String[] valuesArr = value.split("\\|");
					// A value with no "|" is read as a bare integer memory eviction threshold,
					// such as "5000"; a non-number is logged and that key is skipped.
					if (valuesArr.length == 1 && !value.contains("|")) {
						try {
							int memoryEvictionCount = Integer.parseInt(valuesArr[0]);
							EvictionDetails evictionDetails = new EvictionDetails();
							evictionDetails.setMemoryEvictionThresholdCount(memoryEvictionCount);
							evictionDetailsMap.put(key, evictionDetails);
						} catch (Exception e) {
							logger.error("Error " + e + " in parseEvictionDetailsMapFromFile while parsing " + key);
							continue;
						}
						continue;
					} else if (valuesArr.length > 1 || (valuesArr.length == 1 && value.contains("|"))) {
						
						// Pipe form: policy class|retention levels|disk retention|disk combine
						// points|flash retention, where fields may be empty or dropped from the
						// end. Split drops trailing empty strings, so "a.b.Policy|" gives one
						// element, and the contains check routes it here rather than to the
						// integer branch.
						String policyName = valuesArr[0];
						String retentionMapString= "";
						String flashRetentionMapString= "";
						String diskRetentionString = "";
						String diskRetentionCombinePointString = "";
						
						if (valuesArr.length > 1) {
							retentionMapString= valuesArr[1];
						}
						
						if (valuesArr.length > 2) {
							diskRetentionString = valuesArr[2];
						}
						
						if (valuesArr.length > 3) {
							diskRetentionCombinePointString = valuesArr[3];
						}
						
						if (valuesArr.length > 4) {
							flashRetentionMapString= valuesArr[4];
						}
						
						try {
							EvictionDetails evictionDetails = new EvictionDetails();
							if (StringUtils.isNotBlank(policyName)) {
								// Loads the class only to check that it exists; a
								// ClassNotFoundException lands in the catch below and the whole
								// key is dropped.
								Class.forName(policyName);
								evictionDetails.setEvictionPolicyName(policyName);
							}
							
							if (StringUtils.isNotBlank(retentionMapString)) {
								SortedMap<Long, Integer> retentionMap = Utility.getLevelPointMap(retentionMapString);
								evictionDetails.setVariableRetentionMap(retentionMap);
							}
							
							if (StringUtils.isNotBlank(flashRetentionMapString)) {
								SortedMap<Long, Integer> flashRetentionMap = Utility.getLevelPointMap(flashRetentionMapString);
								evictionDetails.setFlashVariableRetentionMap(flashRetentionMap);
							}
							
							if (StringUtils.isNotBlank(diskRetentionString)) {
								SortedMap<Long, Integer> diskRetentionMap = Utility.getLevelPointMap(diskRetentionString);
								evictionDetails.setDiskRetentionMap(diskRetentionMap);
							}
							if (StringUtils.isNotBlank(diskRetentionCombinePointString)) {
								// Combine points go through a different Utility parser than the
								// other three maps.
								SortedMap<Long, Integer> diskRetentionCombinePointMap = Utility.getDiskPersistLevelPointMap(diskRetentionCombinePointString);
								evictionDetails.setDiskRetentionCombinePointMap(diskRetentionCombinePointMap);
							}
							evictionDetailsMap.put(key, evictionDetails);
						} catch (Exception e) {
							logger.error("Error " + e + " in parseEvictionDetailsMapFromFile while parsing " + key);
							continue;
						}
					} else {
						// Reached when the split yields no elements, as for a value made only of
						// separators.
						logger.error("Error in parseEvictionDetailsMapFromFile while parsing " + key);
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, including a missing or unreadable file, is only logged; keys parsed
			// before it are still returned, and a missing file leaves an empty map.
			logger.error("Error " + e + " in parseEvictionDetailsMapFromFile...");
			e.printStackTrace();
		}
		return evictionDetailsMap;
	}
	
	/**
	 * Parse the constructor string and produces an instance from it
	 * Constructor string is string representation of the constructor of a class
	 * For example java.lang.String(java.lang.String|value1) represents constructor of String class with one param as java.lang.String and value as value1
	 * java.lang.String() represents string object having no value
	 * format of the constructor string is className(paramClass1|param1value,paramClass2|param2value)
	 * @throws IllegalArgumentException
	 */
	public static Object parseConstructor(String constructor) throws IllegalArgumentException {
		// For "java.lang.StringBuilder(java.lang.String|abc)" the split gives the class name and
		// "java.lang.String|abc)". The argument is built as new String("abc"), then the
		// StringBuilder constructor is looked up by the argument types [String].
		try {
			String[] constructorDetailsStringArr = constructor.split("\\(");
			// Exactly one "(" is allowed, so a missing "(" or a value containing another "(" is
			// rejected.
			if (constructorDetailsStringArr.length != 2) {
				throw new IllegalArgumentException("Invalid format for constructor string");
			}
			
			String classQualifiedName = constructorDetailsStringArr[0];
			
			if (!constructorDetailsStringArr[1].endsWith(")")) {
				throw new IllegalArgumentException("Invalid format for constructor string : missing ) at the end");
			}
			
			String constructorArgsString = constructorDetailsStringArr[1].substring(0, constructorDetailsStringArr[1].length() - 1);
			
			// An empty argument list yields a zero-length array, so "java.lang.String()" resolves
			// the no-argument constructor.
			String[] constructorArgsArray = StringUtils.isBlank(constructorArgsString) ? new String[0] : constructorArgsString.split(",");
			
			Object[] args = new Object[constructorArgsArray.length];
			
			Class<?>[] argTypes = new Class[constructorArgsArray.length];
			
			for (int counter = 0; counter < constructorArgsArray.length; counter++)
			{
				String constructorArg = constructorArgsArray[counter];
				if (StringUtils.isBlank(constructorArg)) {
					throw new IllegalArgumentException("Invalid format for constructor string : null parameter in constructor");
				}
				// Each argument needs exactly one "|" and a non-empty value ("java.lang.String|"
				// splits to one element), and values cannot contain "," or "|".
				String[] argTypeAndValueArr = constructorArg.split("\\|");
				if (argTypeAndValueArr.length != 2) {
					throw new IllegalArgumentException("Invalid format for constructor string : invalid parameter: " + constructorArg);
				}
				try {
					argTypes[counter] = Class.forName(argTypeAndValueArr[0]);
					// Each argument type must have a public constructor taking one String, which
					// builds the value from the text after "|".
					args[counter] = argTypes[counter].getConstructor(String.class).newInstance(argTypeAndValueArr[1]);
				} catch (Exception e) {
					throw new IllegalArgumentException("Invalid format for constructor string : invalid parameter: " + constructorArg + "     " + e.getClass().toString() + "   " + e.getMessage());
				}
			}
			
			try {
				// getConstructor matches declared parameter types exactly, so the types named in
				// the string must equal the constructor's, not subtypes of them.
				Object obj = Class.forName(classQualifiedName).getConstructor(argTypes).newInstance(args);
				return obj;
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid format for constructor string   " + e.getClass().toString() + "   " + e.getMessage());
			}
			
		} catch (Exception e) {
			// Every failure, including the IllegalArgumentExceptions thrown above, is rethrown as
			// a new IllegalArgumentException carrying only the message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	public static boolean isCustomMemoryEvictionDetailsSpecified(CacheIdentifier cacheIdentifier) {
		// Looks up by the identifier's first-entry key; a null identifier counts as not specified.
		return cacheIdentifier != null ? evictionDetailsMap.get(cacheIdentifier.getKeyOfFirstEntry()) != null : false;
	}
	
	public static EvictionDetails getEvictionDetails(String key, boolean isCacheable, Long timeGran) {
		return getEvictionDetails(key, isCacheable, timeGran, false);
	}
	
	/**
	 * With isSingleEntity set, the configured entry is returned as is, possibly null. Otherwise a
	 * missing entry is built fresh, and each map that is still null is filled from its
	 * RubixProperties default.
	 */
	public static EvictionDetails getEvictionDetails(String key, boolean isCacheable, Long timeGran, boolean isSingleEntity) {
		EvictionDetails evictionDetails = evictionDetailsMap.get(key);
		if (isSingleEntity) {
			return evictionDetails;
		}
		if (evictionDetails == null)
		{
			evictionDetails = new EvictionDetails();
			// For non-cacheable data the retention map starts at the requested granularity. With
			// levels {300, 3600, 86400} and timeGran 3600 the tail is {3600, 86400}; with timeGran
			// 900, which is absent, 900 is first added with 744 points, giving {900, 3600, 86400}.
			if (isCacheable == false) {
				SortedMap<Long, Integer> variableRetentionMap = Utility.getLevelPointMap(RubixProperties.TimeseriesLevelMap.getValue());
				if (!variableRetentionMap.containsKey(timeGran)) {
					variableRetentionMap.put(timeGran, TMS_BASEGRAN_POINTS);
				}
				// Copied into a new TreeMap so the stored map is not a view backed by the full
				// parsed level map.
				variableRetentionMap = new TreeMap<Long, Integer>(variableRetentionMap.tailMap(timeGran));
				evictionDetails.setVariableRetentionMap(variableRetentionMap);
			}
		}
		
		if (evictionDetails.getVariableRetentionMap() == null)
		{
			// A threshold count other than Integer.MIN_VALUE without a retention map is rejected,
			// so a count-only entry from the integer form fails here.
			if (evictionDetails.getMemoryEvictionThresholdCount() != Integer.MIN_VALUE) {
				throw new IllegalArgumentException("Configuration error in eviction details for cube : " + key);
			}
			evictionDetails.setVariableRetentionMap(Utility.getLevelPointMap(RubixProperties.VariableRetentionMap.getValue()));
		}
		
		if (evictionDetails.getFlashVariableRetentionMap() == null) {
			// Same rule for the flash map and the flash threshold count.
			if (evictionDetails.getFlashEvictionThresholdCount() != Integer.MIN_VALUE) {
				throw new IllegalArgumentException("Configuration error in eviction details for cube : " + key);
			}
			evictionDetails.setFlashVariableRetentionMap(Utility.getLevelPointMap(RubixProperties.FlashVariableRetentionMap.getValue()));
		}
		
		if (evictionDetails.getDiskRetentionMap() == null) {
			evictionDetails.setDiskRetentionMap(Utility.getLevelPointMap(RubixProperties.DiskRetentionPeriod.getValue()));
		}
		
		if (evictionDetails.getDiskRetentionCombinePointMap() == null) {
			evictionDetails.setDiskRetentionCombinePointMap(Utility.getDiskPersistLevelPointMap(RubixProperties.DiskPersistGranularityRetentionCombinePoints.getValue()));
		}
		return evictionDetails;
	}

	public static boolean isPointCache(CacheType type, Collection<IMeasure> measureNames) {
		// Point caching is off whenever bin replay is enabled. Otherwise only the first measure's
		// subtractibility is checked (an empty collection skips the check), and timeseries cache
		// types are excluded.
		if(RubixProperties.BinReplay.getBooleanValue()) {
			return false;
		}
		if (measureNames.size() != 0 && !measureNames.iterator().next().isSubtractible())
			return false;
		
		if(type.isTimeseries())
			return false;
		return true;
	}
	
	/**
	 * just for testing the class...not to be used for production code
	 */
	public static void main(String args[])
	{
		// Prints each parsed entry's key followed by whichever of its policy name and maps are
		// set.
		Map<String, EvictionDetails> evicitonMap = parseEvictionDetailsMapFromFile();
		for (String key : evicitonMap.keySet())
		{
			EvictionDetails  ed = evicitonMap.get(key);
			System.out.print(key);
			if (StringUtils.isNotBlank(ed.getEvictionPolicyName())) {
				System.out.println(ed.getEvictionPolicyName());
			}
			if (ed.getVariableRetentionMap() != null) {
				System.out.print("retentionMap=");
				System.out.print(ed.getVariableRetentionMap());
				System.out.println();
			}
			if (ed.getDiskRetentionMap() != null) {
				System.out.print("persistentMap=");
				System.out.print(ed.getDiskRetentionMap());
				System.out.println();
			}
			if (ed.getDiskRetentionCombinePointMap() != null) {
				System.out.print("combinePoints=");
				System.out.print(ed.getDiskRetentionCombinePointMap());
				System.out.println();
			}
			System.out.println();
		}
	}
}
