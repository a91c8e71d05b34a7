/*
 * Report states, each with a fixed integer code, plus a lookup from a code back to its state.
 */
package com.welmerix.rubix.report;

import java.util.HashMap;
import java.util.Map;

public enum ReportStatus {
	
	Running(0),
	Available(1),
	Failed(2);
	
	/**
	 * Filled once when the enum class loads; getReportStatus then returns null for a code with no
	 * state, such as 5.
	 */
	private static Map<Integer, ReportStatus> ordinalMap = new HashMap<Integer, ReportStatus>();
	static {
	    for (ReportStatus reportStatus : ReportStatus.values())
	        ordinalMap.put(reportStatus.getIntValue(), reportStatus);
	}
	
	public static ReportStatus getReportStatus(int status){
		return ordinalMap.get(status);
	}
	
	int ord_;
	
	ReportStatus(int ord) {
		ord_ = ord;
	}
	
	/**
	 * Returns the explicit code given in the constructor, not ordinal(), although the two match
	 * for the current three states.
	 */
	public Integer getIntValue() {
		return ord_;
	}
	
	public String getStringValue() {
		return name();
	}
	
}
