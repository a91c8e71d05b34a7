package com.welmerix.rubix.report;

import com.welmerix.rubix.core.IMeasure;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Gives the CSV report generator writing under the report folder: the timeseries one for the
 * measures configured as timeseries reports, the aggregate one for every other measure.
 */
public class ReportGeneratorFactory implements IReportGeneratorFactory {

	private final IReportGenerator aggregateGenerator;

	private final IReportGenerator timeseriesGenerator;

	private final Set<IMeasure> timeseriesMeasures;

	public ReportGeneratorFactory(File reportFolder, Collection<IMeasure> timeseriesMeasures) {
		this.aggregateGenerator = new CSVReportGenerator(reportFolder, ReportDataType.Aggregate);
		this.timeseriesGenerator = new CSVReportGenerator(reportFolder, ReportDataType.TimeSeries);
		this.timeseriesMeasures = new HashSet<IMeasure>(timeseriesMeasures);
	}

	@Override
	public IReportGenerator getReportGenerator(IMeasure iMeasure) {
		return timeseriesMeasures.contains(iMeasure) ? timeseriesGenerator : aggregateGenerator;
	}
}
