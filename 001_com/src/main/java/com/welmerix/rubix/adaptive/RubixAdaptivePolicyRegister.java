/*
 * Reads the classpath resource rubixOptimizations.properties when an instance is built, creates
 * each optimization class named there by reflection and registers it with the given service. When
 * a positive interval is given, the optimization is also scheduled at a fixed delay. Each value
 * has the form class[:interval[:initialDelay]], where each number is either a long or a variable
 * retention name resolved through TimeGranularity, and both are passed on as seconds. A failed
 * registration or scheduling is only logged; a thrown exception stops all later lines and is
 * rethrown out of the constructor.
 */
package com.welmerix.rubix.adaptive;

import com.welmerix.rubix.cache.TimeGranularity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.log.LoggerUtils;

public class RubixAdaptivePolicyRegister {

	private IAdaptivePolicyService adaptivePolicyService;

	public RubixAdaptivePolicyRegister(IAdaptivePolicyService adaptivePolicyService) throws Exception {
		this.adaptivePolicyService = adaptivePolicyService;
		// This runs during construction, so the service must already accept registrations.
		registerPolicies();
	}

	private static Logger logger = LoggerFactory
			.getLogger(RubixAdaptivePolicyRegister.class);

	/**
	 * Parse policy strings from properties file. Add policies corresponding to the provided
	 * class names and schedule them if there is a period information.
	 * 
	 * @throws Exception
	 */
	public void registerPolicies() throws Exception {
		BufferedReader reader = null;
		try {
			// A missing resource gives a null stream, and building the reader then throws; that
			// exception is logged and rethrown below.
			reader = new BufferedReader(new InputStreamReader(
					this.getClass().getResourceAsStream("/rubixOptimizations.properties")));
			StringBuilder builder = new StringBuilder();
			String temp;
			while ((temp = reader.readLine()) != null) {
				builder.append(temp).append("\n");
			}
			String[] policyStringArr = builder.toString().split("\n");
			for (String policyString : policyStringArr) {
				policyString = policyString.trim();
				int indexOfEqualSymbol = policyString.indexOf("=");
				// A line without '=' gives index -1, so the whole line becomes the value, and a
				// line ending in '=' is skipped. For example, 'a=com.x.Opt:60:5' yields the value
				// 'com.x.Opt:60:5'.
				if (!StringUtils.isEmpty(policyString)
						&& !policyString.startsWith("#")
						&& policyString.length() > indexOfEqualSymbol + 1) {
					policyString = policyString.substring(indexOfEqualSymbol + 1);
					String[] policyBreakUpArr = policyString.split(":");
					String fullyQualifiedClassName = policyBreakUpArr[0].trim();
					// -1 means no interval, so the optimization is registered but not scheduled.
					long scheduleIntervalInSeconds = -1;
					if (policyBreakUpArr.length > 1) {
						scheduleIntervalInSeconds = getLongNumberFromString(policyBreakUpArr[1]);
					}
					long initialDelayForScheduling = 0;
					if (policyBreakUpArr.length > 2) {
						initialDelayForScheduling = getLongNumberFromString(policyBreakUpArr[2]);
					}
					// This needs an accessible no-argument constructor; any failure here aborts
					// all remaining lines.
					Object object = Class.forName(fullyQualifiedClassName)
							.newInstance();
					if (!(object instanceof IOptimization)) {
						throw new IllegalArgumentException("Optimization classses should be instances of IOptimization interface!");
					}
					
					IResult result = adaptivePolicyService.registerOptimization((IOptimization) object);
					if (!result.getStatus()) {
						logger.error(new StringBuilder("Policy: ").append(((IOptimization) object).getName()).append(" could not be registered!").toString());
						if (result.getException() != null) {
							LoggerUtils.printStackTraceInError(logger, result.getException());
						}
					} else if(scheduleIntervalInSeconds > 0) {
						// With the value 'com.x.Opt:60:5' this passes an initial delay of 5 and an
						// interval of 60, both in seconds.
						result = adaptivePolicyService.scheduleOptimizationWithFixedDelay(
								((IOptimization) object).getName(), initialDelayForScheduling,
								scheduleIntervalInSeconds, TimeUnit.SECONDS);
						if (!result.getStatus()) {
							logger.error(new StringBuilder("Policy: ").append(((IOptimization) object).getName()).append(" could not be scheduled!").toString());
							if (result.getException() != null) {
								LoggerUtils.printStackTraceInError(logger, result.getException());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LoggerUtils.printStackTraceInError(logger, e);
			throw e;
		} finally {
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * @param numberString String representing a long value or a variable retention.
	 * @return Long extracted from numberString.
	 */
	private long getLongNumberFromString(String numberString) {
		// A plain long is returned unchanged; otherwise the text must name a variable retention,
		// whose TimeGranularity granularity is used. An unknown name throws
		// IllegalArgumentException, which aborts registerPolicies.
		numberString = numberString.trim();
		long number;
		try {
			number = Long.parseLong(numberString);
		} catch (NumberFormatException e) {
			TimeGranularity gran = TimeGranularity.getTimeGranularityForVariableRetentionName(numberString);
			if (gran == null) {
				throw new IllegalArgumentException(new StringBuilder("Invalid duration string specified! : ").append(numberString).toString());
			}
			number = gran.getGranularity();
		}
		return number;
	}
}
