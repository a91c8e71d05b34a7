/*
 * Holds a cache key together with the start and end time of a persisted bin. Only the key takes
 * part in equality, hashing and ordering, so two instances with the same key but different times
 * count as one in hash maps, sets and sorted collections. The times can change through the
 * setters, but the key is fixed at construction. toString shows both times through
 * Utility.humanReadableTimeStamp.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.util.Utility;

import java.io.Serializable;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class PersistBinTimeStamp implements Serializable, Comparable<PersistBinTimeStamp> {
	
	private Object key;
	
	private Long persistBinStartTime;

	private Long persistBinEndTime;
	
	private static final long serialVersionUID = -8169855705762803870L;

	public PersistBinTimeStamp(Object key, Long persistBinStartTime, Long persistBinEndTime) {
		super();
		this.key = key;
		this.persistBinStartTime = persistBinStartTime;
		this.persistBinEndTime = persistBinEndTime;
	}
	
	public PersistBinTimeStamp(PersistBinTimeStamp persistBinTimeStamp) {
		super();
		// Copies references only, so the copy and the source share the same key object.
		this.key = persistBinTimeStamp.key;
		this.persistBinStartTime = persistBinTimeStamp.persistBinStartTime;
		this.persistBinEndTime = persistBinTimeStamp.persistBinEndTime;
	}

	public Object getKey() {
		return key;
	}

	public Long getPersistBinStartTime() {
		return persistBinStartTime;
	}

	public Long getPersistBinEndTime() {
		return persistBinEndTime;
	}
	
	public void setPersistBinStartTime(Long startTime) {
		this.persistBinStartTime = startTime;
	}
	
	public void setPersistBinEndTime(Long endtTime) {
		this.persistBinEndTime = endtTime;
	}
	
	@Override
	public int hashCode() {
		// The hash uses only the key, matching equals, so changing the times through the setters
		// never moves an instance in a hash-based collection.
		return new HashCodeBuilder(17, 37).append(this.key).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Exact class comparison, so a subclass instance never equals a PersistBinTimeStamp with
		// the same key.
		if (obj.getClass() != getClass()) {
			return false;
		}
		PersistBinTimeStamp rhs = (PersistBinTimeStamp) obj;
		return new EqualsBuilder().append(this.key, rhs.key).isEquals();
	}

	public int compareTo(PersistBinTimeStamp o) {
		// Orders by key alone, so keys held in one sorted collection must be comparable with each
		// other.
		return new CompareToBuilder().append(this.key, o.key).toComparison();
	}

	@Override
	public String toString() {
		ToStringBuilder sb = new ToStringBuilder(this);
		return sb.append("key", key)
				.append("persistBinStartTime", Utility.humanReadableTimeStamp(persistBinStartTime))
				.append("persistBinEndTime", Utility.humanReadableTimeStamp(persistBinEndTime)).toString();
	}
}
