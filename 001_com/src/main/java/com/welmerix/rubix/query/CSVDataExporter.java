package com.welmerix.rubix.query;

import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.AggregateResultSet;
import com.welmerix.rubix.query.remote.flex.IRubixService;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;
import com.welmerix.rubix.query.remote.flex.TimeseriesResultSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the query of a DataExportRequest through its service and writes the result as CSV: one
 * header row (dimensions, "timestamp" for a timeseries, measures) and one row per result (per
 * result and timestamp for a timeseries). For the file type "zip" the CSV is put in a zip. The
 * file is written to a temporary file that is deleted when its stream is closed.
 */
public class CSVDataExporter implements IDataExporter {

	private static Logger logger = LoggerFactory.getLogger(CSVDataExporter.class);

	public static final String ZIP = "zip";

	public static final String CSV = "csv";

	private static final String DEFAULT_FILE_NAME = "export";

	/**
	 * The name the exported file is sent under: the given name (or "export") with the extension of
	 * the file type.
	 */
	public static String getFileName(String fileName, DataExportRequest.FILE_TYPE fileType) {
		String name = (fileName == null || fileName.trim().isEmpty()) ? DEFAULT_FILE_NAME : fileName.trim();
		return name.endsWith(fileType.getExtension()) ? name : name + fileType.getExtension();
	}

	@Override
	public IDataExportResponse exportToFile(IDataExportRequest request) {
		DataExportRequest exportRequest = (DataExportRequest) request;
		QueryRequest query = (QueryRequest) exportRequest.getInputData()[0];
		IRubixService service = exportRequest.getRubixService();
		List<List<Object>> rows = exportRequest.getRequestDataType().isAggregate()
				? aggregateRows(service.servAggregate(query))
				: timeseriesRows(service.servTimeseries(query));
		boolean zip = ZIP.equals(exportRequest.getFileType());
		try {
			final File file = File.createTempFile("export", zip ? ".zip" : ".csv");
			OutputStream out = new FileOutputStream(file);
			try {
				if (zip) {
					ZipOutputStream zipOut = new ZipOutputStream(out);
					out = zipOut;
					zipOut.putNextEntry(new ZipEntry(getFileName(exportRequest.getFileName(), DataExportRequest.FILE_TYPE.RESULTS)));
				}
				Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
				writeRows(writer, rows);
				writer.flush();
			} finally {
				out.close();
			}
			InputStream inputStream = new FileInputStream(file) {
				@Override
				public void close() throws IOException {
					super.close();
					if (!file.delete()) {
						logger.warn("Could not delete export file " + file);
					}
				}
			};
			return new DataExportResponse(zip ? ZIP : CSV, inputStream);
		} catch (IOException e) {
			throw new IllegalStateException("Could not write export of " + query, e);
		}
	}

	static List<List<Object>> aggregateRows(AggregateResponse response) {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		List<Object> header = new ArrayList<Object>();
		header.addAll(response.getResponseDimensions());
		header.addAll(response.getResponseMeasures());
		rows.add(header);
		if (response.getResults() != null) {
			for (AggregateResultSet resultSet : response.getResults()) {
				List<Object> row = new ArrayList<Object>(resultSet.getRecord());
				row.addAll(resultSet.getGenericMeasures());
				rows.add(row);
			}
		}
		return rows;
	}

	static List<List<Object>> timeseriesRows(TimeseriesResponse response) {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		List<Object> header = new ArrayList<Object>();
		header.addAll(response.getResponseDimensions());
		header.add("timestamp");
		header.addAll(response.getResponseMeasures());
		rows.add(header);
		if (response.getResults() != null) {
			for (TimeseriesResultSet resultSet : response.getResults()) {
				for (int i = 0; i < response.getTimestamps().size(); i++) {
					List<Object> row = new ArrayList<Object>(resultSet.getRecord());
					row.add(response.getTimestamps().get(i));
					for (List<Object> values : resultSet.getGenericMeasures()) {
						row.add(i < values.size() ? values.get(i) : null);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * Writes each row as one CSV line; a value holding a comma, quote or line break is quoted and
	 * its quotes doubled, and a null value is written as an empty field.
	 */
	public static void writeRows(Writer writer, List<List<Object>> rows) throws IOException {
		for (List<Object> row : rows) {
			for (int i = 0; i < row.size(); i++) {
				if (i > 0) {
					writer.write(',');
				}
				Object value = row.get(i);
				String text = value == null ? "" : value.toString();
				if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
					text = '"' + text.replace("\"", "\"\"") + '"';
				}
				writer.write(text);
			}
			writer.write("\r\n");
		}
	}
}
