package com.tallmaple.gcl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the TM management daemon's client library, GCL (which can't be had): the daemon's
 * binding tree, read from a local file. Each line of the file is "path = value" (a path such as
 * /nr/se/config/filter/1); blank lines and lines starting with # are skipped. The order of the file
 * is the order IterateBinding lists children in.
 */
public class GclWrapper {

	private final Map<String, String> bindings = new LinkedHashMap<String, String>();

	public GclWrapper(File bindingsFile) throws GclErrorException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(bindingsFile),
				StandardCharsets.UTF_8))) {
			String line;
			int lineNo = 0;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				int eq = line.indexOf('=');
				if (eq < 0 || !line.startsWith("/")) {
					throw new GclErrorException("Bad binding at line " + lineNo + " of " + bindingsFile + ": " + line);
				}
				bindings.put(trimPath(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
			}
		} catch (IOException e) {
			throw new GclErrorException("Cannot read bindings " + bindingsFile, e);
		}
	}

	/**
	 * The value bound at the path, or null when the node does not exist.
	 */
	public String GetBindingValueString(String path) throws TimeoutException, InterruptedException,
			GclErrorException {
		return bindings.get(trimPath(path));
	}

	/**
	 * The direct children of the node at the path, each with its full path and value; empty when
	 * the node has none.
	 */
	public ArrayList<BnBinding> IterateBinding(String path, BnQueryNodeFlags flags) throws TimeoutException,
			InterruptedException, GclErrorException {
		String prefix = trimPath(path) + "/";
		ArrayList<BnBinding> children = new ArrayList<BnBinding>();
		for (Map.Entry<String, String> binding : bindings.entrySet()) {
			String name = binding.getKey();
			if (name.startsWith(prefix) && name.indexOf('/', prefix.length()) < 0) {
				children.add(new BnBinding(name, binding.getValue()));
			}
		}
		return children;
	}

	private static String trimPath(String path) {
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}
}
