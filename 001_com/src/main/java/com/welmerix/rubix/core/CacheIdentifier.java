package com.welmerix.rubix.core;

import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 *         A key for the signature of a Cached Block.
 *         <p>
 *         Consists of pairs e.g. dimension name => value.
 */
public class CacheIdentifier implements Serializable {

	private static final long serialVersionUID = 6943648967336896581L;
	/**
	 * Insertion order is kept so that toString and getKeyOfFirstEntry follow the order pairs were
	 * put; equals and hashCode compare the map contents and ignore that order.
	 */
	private LinkedHashMap<String, Integer> id = new LinkedHashMap<String, Integer>();

	public CacheIdentifier() {
	}

	public CacheIdentifier(CacheIdentifier cid) {
		this(cid, "");
	}

	/**
	 * Specified suffix is appended to the key of the first entry
	 * 
	 * @param cid
	 *            Cacheidentifier that needs to be copied
	 * @param cacheIdentifierSuffix
	 *            Suffix string to uniquely identify an instance of extended
	 *            cache
	 */
	public CacheIdentifier(CacheIdentifier cid, String cacheIdentifierSuffix) {
		this();
		int counter = 0;
		for (Map.Entry<String, Integer> e : cid.id.entrySet()) {
			// Only the first key gets the suffix, and a blank suffix gives a plain copy. For
			// example, dt=5 followed by mid=3 with suffix "_x" becomes dt_x=5 followed by mid=3.
			if (counter == 0
					&& StringUtils.isNotBlank(cacheIdentifierSuffix)) {
				put(e.getKey() + cacheIdentifierSuffix, e.getValue());
			} else {
				put(e.getKey(), e.getValue());
			}
			counter++;
		}
	}

	/**
	 * Putting an existing key replaces its value but keeps its original position.
	 */
	public CacheIdentifier put(String key, int value) {
		id.put(key, value);
		return this;
	}

	public Integer get(String key) {
		return id.get(key);
	}

	public String getKeyOfFirstEntry() {
		// Throws NoSuchElementException when no pair has been put.
		return id.keySet().iterator().next();
	}

	public int size() {
		return id.size();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CacheIdentifier))
			return false;
		CacheIdentifier other = (CacheIdentifier) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	
	/**
	 * String representation of cache identifier.
	 * 
	 * e.g. dt=1352401200_mid=365
	 * 
	 * <p>
	 * Parts are joined with "_" in insertion order.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(Joiner.on("_")
				.join(id.entrySet()));
		return builder.toString();
	}  
}
