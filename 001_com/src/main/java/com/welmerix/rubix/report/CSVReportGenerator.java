/*
 * Flattens a timeseries or aggregate response into in-memory rows, header first, and hands them
 * all to CSVDataExporter through write, which creates parent folders and writes UTF-8 to a file
 * under reportFolder. Both generateReport overloads share header, measureNames and convert: the
 * timeseries one emits one row per result set per timestamp, the aggregate one a row per result
 * set.
 */
package com.welmerix.rubix.report;

import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.query.AggregateResultSet;
import com.welmerix.rubix.query.CSVDataExporter;
import com.welmerix.rubix.query.IAggregateResponse;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.ITimeseriesResponse;
import com.welmerix.rubix.query.TimeseriesResultSet;
import com.welmerix.rubix.query.remote.flex.IDimensionConvertorMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a response as a CSV report (the rows CSVDataExporter writes) to the given path under the
 * report folder. Dimension values are shown through the dimension convertors, as Flex shows them.
 */
public class CSVReportGenerator implements IReportGenerator {

	private final File reportFolder;

	private final ReportDataType reportDataType;

	public CSVReportGenerator(File reportFolder, ReportDataType reportDataType) {
		this.reportFolder = reportFolder;
		this.reportDataType = reportDataType;
	}

	@Override
	public void generateReport(ITimeseriesResponse response, String path, IDimensionConvertorMap dimensionConvertorMap, IMeasure timeseriesMeasure) {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		List<Object> header = header(response.getResponseDimensions());
		// With dimensions region and device and measures named bytes and hits, the header reads
		// region, device, timestamp, bytes, hits, which matches the row layout built below.
		header.add("timestamp");
		header.addAll(measureNames(response.getResponseMeasures()));
		rows.add(header);
		for (TimeseriesResultSet resultSet : response.getResults()) {
			List<Object> record = convert(resultSet.getRecord(), response.getResponseDimensions(), dimensionConvertorMap);
			// Two result sets and three timestamps give six data rows; the converted record is
			// computed once per result set and copied into each row.
			for (int i = 0; i < response.getTimestamps().size(); i++) {
				List<Object> row = new ArrayList<Object>(record);
				row.add(response.getTimestamps().get(i));
				for (List<Object> values : resultSet.getGenericMeasures()) {
					// A measure list shorter than the timestamp list gets null cells for the
					// missing indices instead of an IndexOutOfBoundsException.
					row.add(i < values.size() ? values.get(i) : null);
				}
				rows.add(row);
			}
		}
		write(path, rows);
	}

	@Override
	public void generateReport(IAggregateResponse response, String path, IDimensionConvertorMap dimensionConvertorMap, IMeasure aggregateMeasure) {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		List<Object> header = header(response.getResponseDimensions());
		header.addAll(measureNames(response.getResponseMeasures()));
		rows.add(header);
		for (AggregateResultSet resultSet : response.getResults()) {
			List<Object> row = convert(resultSet.getRecord(), response.getResponseDimensions(), dimensionConvertorMap);
			// Aggregate rows append the measure values unconverted, in their stored order, after
			// the converted dimension columns.
			row.addAll(resultSet.getGenericMeasures());
			rows.add(row);
		}
		write(path, rows);
	}

	@Override
	public ReportDataType getReportDataType() {
		return reportDataType;
	}

	private static List<Object> header(List<IGenericDimension> dimensions) {
		List<Object> header = new ArrayList<Object>();
		for (IGenericDimension dimension : dimensions) {
			header.add(dimension.getName());
		}
		return header;
	}

	private static List<Object> measureNames(List<IMeasure> measures) {
		List<Object> names = new ArrayList<Object>();
		for (IMeasure measure : measures) {
			names.add(measure.getExternalName());
		}
		return names;
	}

	private static List<Object> convert(List<Object> record, List<IGenericDimension> dimensions, IDimensionConvertorMap convertorMap) {
		List<Object> converted = new ArrayList<Object>();
		// Record value i is converted with the convertor of dimension i, so the record must follow
		// the order of responseDimensions and be no longer than it.
		for (int i = 0; i < record.size(); i++) {
			converted.add(convertorMap.getDimensionConvertor(dimensions.get(i)).convertFrom(record.get(i)));
		}
		return converted;
	}

	private void write(String path, List<List<Object>> rows) {
		File file = new File(reportFolder, path);
		// The mkdirs result is ignored; if the folder can't be made, opening the stream fails and
		// that IOException is wrapped below.
		file.getParentFile().mkdirs();
		try {
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
			try {
				CSVDataExporter.writeRows(writer, rows);
			} finally {
				// Closing in finally flushes the buffer and releases the file even when writeRows
				// throws; any IOException becomes an IllegalStateException naming the file.
				writer.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not write report " + file, e);
		}
	}
}
