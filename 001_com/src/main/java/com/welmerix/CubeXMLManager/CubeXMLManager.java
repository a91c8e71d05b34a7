/*
 * Unmarshals a cube-definition XML with JAXB and caches one manager per path string, built only
 * through getInstance. The bins are kept by name in file order.
 */
package com.welmerix.CubeXMLManager;

import com.welmerix.definition.cube.Bin;
import com.welmerix.definition.cube.CubeDefinition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads a cube-definition XML file (a file path, or else a class-path resource) and serves its
 * bins by name, in the order the file gives them.
 */
public class CubeXMLManager {

	/**
	 * The cache is keyed by the path exactly as passed, so "a.xml" and "/a.xml" load twice.
	 * Entries are never removed, and access is serialized by the synchronized getInstance.
	 */
	private static final Map<String, CubeXMLManager> INSTANCES = new LinkedHashMap<String, CubeXMLManager>();

	private final Map<String, Bin> bins = new LinkedHashMap<String, Bin>();

	private CubeXMLManager(String path) throws FileNotFoundException, JAXBException {
		Object source;
		File file = new File(path);
		// A readable file on disk wins over a class-path resource. The leading slash makes the
		// resource resolve from the class-path root rather than from this package.
		if (file.isFile()) {
			source = file;
		} else {
			InputStream in = CubeXMLManager.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
			if (in == null) {
				throw new FileNotFoundException(path);
			}
			source = in;
		}
		CubeDefinition definition;
		try {
			javax.xml.bind.Unmarshaller unmarshaller = JAXBContext.newInstance(CubeDefinition.class).createUnmarshaller();
			definition = (CubeDefinition) (source instanceof File
					? unmarshaller.unmarshal((File) source) : unmarshaller.unmarshal((InputStream) source));
		} finally {
			// Only the stream opened here is closed.
			if (source instanceof InputStream) {
				try {
					((InputStream) source).close();
				} catch (IOException e) {
					// nothing more to do once the definition has been read or has failed
				}
			}
		}
		// A repeated bin name replaces the earlier bin, which LinkedHashMap keeps in its first
		// position.
		for (Bin bin : definition.getBins()) {
			bins.put(bin.getName(), bin);
		}
	}

	/**
	 * If loading throws, nothing is cached, so a later call with the same path tries again.
	 */
	public static synchronized CubeXMLManager getInstance(String path) throws FileNotFoundException, JAXBException {
		CubeXMLManager manager = INSTANCES.get(path);
		if (manager == null) {
			manager = new CubeXMLManager(path);
			INSTANCES.put(path, manager);
		}
		return manager;
	}

	public List<String> getBinNames() {
		// Returns a copy, so callers cannot change the manager's map.
		return new ArrayList<String>(bins.keySet());
	}

	public Bin getBin(String binName) {
		return bins.get(binName);
	}
}
