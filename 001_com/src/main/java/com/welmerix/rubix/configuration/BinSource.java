/*
 * Keeps a registry of bin sources keyed both by bin type and by name, so a source can be found
 * from either. The two constants register themselves through the constructor, and valueOf creates
 * and registers a name-only source for any unknown name, so repeated lookups of one name return
 * the same object. Equality and hashing use the name alone.
 */
package com.welmerix.rubix.configuration;

import com.welmerix.definition.cube.BinType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import netreflex.messages.Service;

@SuppressWarnings("serial")
public class BinSource implements Serializable {

	/**
	 * These maps are declared above the constants because static fields initialise in text order
	 * and the constructors write into them while the constants are built.
	 */
	private static Map<BinType, BinSource> binTypeToBinSource = new HashMap<BinType, BinSource>();
	private static Map<String, BinSource> nameToBinSource = new HashMap<String, BinSource>();

	public static final BinSource SE = new BinSource(BinType.SE, Service.SERVICE_SE_BIN);
	public static final BinSource DME = new BinSource(BinType.DME, Service.SERVICE_DME_TREND_BIN);
	
	BinType binType;
	Service service;
	String name;
	
	BinSource(BinType binType, Service service) {
		super();
		this.binType = binType;
		this.service = service;
		this.name = service.name();
		binTypeToBinSource.put(binType, this);
		nameToBinSource.put(name, this);
	}
	
	/**
	 * A source made here has no bin type or service, so getBinType and getService return null and
	 * getBinSource(BinType) never finds it.
	 */
	BinSource(String name) {
		super();
		this.name = name;
		nameToBinSource.put(name, this);
	}
	
	public BinType getBinType() {
		return binType;
	}
	
	public Service getService() {
		return service;
	}
	
	public static BinSource getBinSource(BinType binType) {
		return binTypeToBinSource.get(binType);
	}

	public static BinSource getDefault() {
		return BinSource.valueOf(RubixProperties.DefaultBinSource.getValue());
	}
	
	public String name() {
		return name;
	}
	
	/**
	 * A null name falls back to the source named by the DefaultBinSource property.
	 */
	public static BinSource valueOf(String name) {
		if(name == null) {
			//default
			return getDefault();
		}
		BinSource binSource = nameToBinSource.get(name);
		if(binSource == null) {
			binSource = new BinSource(name);
		}
		return binSource;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BinSource other = (BinSource) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
}
