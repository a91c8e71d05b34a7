/*
 * Contract that picks a report generator for a measure.
 */
package com.welmerix.rubix.report;

import com.welmerix.rubix.core.IMeasure;

public interface IReportGeneratorFactory {
	
	public IReportGenerator getReportGenerator(IMeasure iMeasure);

}
