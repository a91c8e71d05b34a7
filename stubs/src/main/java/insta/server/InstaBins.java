package insta.server;

import com.welmerix.common.pcsa.PCSAFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the store of Insta, the column store (which can't be had): the bins of records
 * that the Insta replacement server reads from its data file, and its id<->name maps.
 *
 * The data file is text, one entry a line, fields separated by blanks, '#' starting a comment:
 * <pre>
 * bin &lt;binClass&gt; &lt;binIntervalSeconds&gt;
 * granularity &lt;name&gt; &lt;dimension&gt;...
 * cube &lt;binClass&gt; &lt;binType&gt; &lt;aggrInterval&gt; &lt;granularity&gt; &lt;filter&gt; &lt;measure&gt;...
 * &lt;binTime&gt; &lt;dimensionId&gt;... &lt;measureValue&gt;...     (a record of the last cube)
 * names &lt;type&gt; &lt;id&gt;=&lt;name&gt;...
 * </pre>
 * Times are in seconds. A measure value written 0x... is a byte array (merged with OR); one written
 * pcsa:id,id,... is a byte array too, the distinct-count sketch of those subscriber ids as the
 * project's PCSAFunction builds it; any other is a double (added up).
 */
public class InstaBins {

	/** A cube: the records of one bin class, bin type, aggregation interval, granularity and filter. */
	public static class Cube {
		final String binClass;
		final String binType;
		final long aggrInterval;
		final String granularity;
		final String filter;
		final List<String> measures;
		final List<Record> records = new ArrayList<Record>();

		Cube(String binClass, String binType, long aggrInterval, String granularity, String filter, List<String> measures) {
			this.binClass = binClass;
			this.binType = binType;
			this.aggrInterval = aggrInterval;
			this.granularity = granularity;
			this.filter = filter;
			this.measures = measures;
		}

		/** True when the measure's values are byte arrays; a cube holds one kind per measure. */
		boolean isBinary(int measure) {
			return !records.isEmpty() && records.get(0).values[measure] instanceof byte[];
		}
	}

	/** One record of a bin: its bin time, dimension ids and measure values (Double or byte[]). */
	public static class Record {
		final long time;
		final int[] ids;
		final Object[] values;

		Record(long time, int[] ids, Object[] values) {
			this.time = time;
			this.ids = ids;
			this.values = values;
		}
	}

	final Map<String, Long> binIntervals = new LinkedHashMap<String, Long>();
	final Map<String, List<String>> granularities = new LinkedHashMap<String, List<String>>();
	final List<Cube> cubes = new ArrayList<Cube>();
	/** type -> id -> name; grows as names are asked for. */
	private final Map<String, Map<Integer, String>> idToName = new HashMap<String, Map<Integer, String>>();
	private final Map<String, Map<String, Integer>> nameToId = new HashMap<String, Map<String, Integer>>();

	public static InstaBins load(File dataFile) throws IOException {
		InstaBins bins = new InstaBins();
		Cube cube = null;
		int lineNo = 0;
		try (BufferedReader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				int comment = line.indexOf('#');
				if (comment >= 0) {
					line = line.substring(0, comment);
				}
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				String[] f = line.split("\\s+");
				try {
					if (f[0].equals("bin")) {
						bins.binIntervals.put(f[1], Long.parseLong(f[2]));
					} else if (f[0].equals("granularity")) {
						bins.granularities.put(f[1], Arrays.asList(Arrays.copyOfRange(f, 2, f.length)));
					} else if (f[0].equals("cube")) {
						if (!bins.binIntervals.containsKey(f[1]) || !bins.granularities.containsKey(f[4])) {
							throw new IOException("cube of unknown bin class or granularity");
						}
						cube = new Cube(f[1], f[2], Long.parseLong(f[3]), f[4], f[5], Arrays.asList(Arrays.copyOfRange(f, 6, f.length)));
						bins.cubes.add(cube);
					} else if (f[0].equals("names")) {
						for (int i = 2; i < f.length; i++) {
							int eq = f[i].indexOf('=');
							bins.putName(f[1], Integer.parseInt(f[i].substring(0, eq)), f[i].substring(eq + 1));
						}
					} else {
						bins.addRecord(cube, f);
					}
				} catch (RuntimeException e) {
					throw new IOException(dataFile + ":" + lineNo + ": " + e, e);
				} catch (IOException e) {
					throw new IOException(dataFile + ":" + lineNo + ": " + e.getMessage(), e);
				}
			}
		}
		return bins;
	}

	private void addRecord(Cube cube, String[] f) throws IOException {
		if (cube == null) {
			throw new IOException("record before any cube");
		}
		int dims = granularities.get(cube.granularity).size();
		if (f.length != 1 + dims + cube.measures.size()) {
			throw new IOException("expected " + dims + " ids and " + cube.measures.size() + " values");
		}
		long time = Long.parseLong(f[0]);
		if (time % binIntervals.get(cube.binClass) != 0) {
			throw new IOException("time " + time + " is not a bin time of " + cube.binClass);
		}
		int[] ids = new int[dims];
		for (int i = 0; i < dims; i++) {
			ids[i] = Integer.parseInt(f[1 + i]);
		}
		Object[] values = new Object[cube.measures.size()];
		for (int i = 0; i < values.length; i++) {
			String v = f[1 + dims + i];
			values[i] = v.startsWith("0x") ? hex(v.substring(2)) : v.startsWith("pcsa:") ? sketch(v.substring(5)) : (Object) Double.valueOf(v);
			if (!cube.records.isEmpty() && (values[i] instanceof byte[]) != cube.isBinary(i)) {
				throw new IOException("measure " + cube.measures.get(i) + " mixes byte arrays and doubles");
			}
		}
		cube.records.add(new Record(time, ids, values));
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** The PCSA sketch of the comma-separated subscriber ids. */
	private static byte[] sketch(String ids) {
		PCSAFunction pcsa = new PCSAFunction();
		ByteBuffer sketch = pcsa.newByteBuffer();
		for (String id : ids.split(",")) {
			pcsa.offer(sketch, Long.parseLong(id));
		}
		return sketch.array();
	}

	private void putName(String type, int id, String name) {
		names(type);
		idToName.get(type).put(id, name);
		nameToId.get(type).put(name, id);
	}

	private void names(String type) {
		if (!idToName.containsKey(type)) {
			idToName.put(type, new HashMap<Integer, String>());
			nameToId.put(type, new HashMap<String, Integer>());
		}
	}

	/** The id of each name; a name not known yet gets the next free id of its type. */
	public synchronized Map<String, Integer> idsOf(String type, List<String> names) {
		names(type);
		Map<String, Integer> ids = new HashMap<String, Integer>();
		for (String name : names) {
			Integer id = nameToId.get(type).get(name);
			if (id == null) {
				id = 1;
				for (Integer used : idToName.get(type).keySet()) {
					id = Math.max(id, used + 1);
				}
				putName(type, id, name);
			}
			ids.put(name, id);
		}
		return ids;
	}

	/** The names of the given ids that are known; all names of the type for no ids. */
	public synchronized Map<Integer, String> namesOf(String type, List<Integer> ids) {
		names(type);
		Map<Integer, String> all = idToName.get(type);
		if (ids == null || ids.isEmpty()) {
			return new HashMap<Integer, String>(all);
		}
		Map<Integer, String> names = new HashMap<Integer, String>();
		for (Integer id : ids) {
			if (all.containsKey(id)) {
				names.put(id, all.get(id));
			}
		}
		return names;
	}
}
