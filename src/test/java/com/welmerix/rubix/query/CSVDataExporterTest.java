package com.welmerix.rubix.query;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

/**
 * The CSV rule the export endpoints and the queued reports rest on: a value holding a comma or a
 * quote is quoted with its quotes doubled, and a null value is an empty field.
 */
public class CSVDataExporterTest {

	@Test
	public void valuesWithCommasQuotesOrNullsAreEscaped() throws Exception {
		StringWriter csv = new StringWriter();
		CSVDataExporter.writeRows(csv, Arrays.asList(Arrays.<Object>asList("acme, inc", "node\"1", 12.5),
				Arrays.<Object>asList("beta", null, 3.0)));
		assertEquals("\"acme, inc\",\"node\"\"1\",12.5\r\nbeta,,3.0\r\n", csv.toString());
	}
}
