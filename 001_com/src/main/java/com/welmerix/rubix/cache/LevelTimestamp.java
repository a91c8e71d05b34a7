package com.welmerix.rubix.cache;

import java.io.Serializable;

/**
 * Key of a tree cache entry: the level (granularity in seconds) and the start time of the slot.
 * Ordered by level, then by time.
 */
public class LevelTimestamp implements Comparable<LevelTimestamp>, Serializable {

	private static final long serialVersionUID = 1L;

	final long level;
	final long time;

	public LevelTimestamp(long level, long time) {
		this.level = level;
		this.time = time;
	}

	public long getLevel() {
		return level;
	}

	public long getTime() {
		return time;
	}

	@Override
	public int compareTo(LevelTimestamp o) {
		if (level != o.level) {
			return level < o.level ? -1 : 1;
		}
		if (time != o.time) {
			return time < o.time ? -1 : 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LevelTimestamp)) {
			return false;
		}
		LevelTimestamp other = (LevelTimestamp) obj;
		return level == other.level && time == other.time;
	}

	@Override
	public int hashCode() {
		return 31 * (int) (level ^ (level >>> 32)) + (int) (time ^ (time >>> 32));
	}

	@Override
	public String toString() {
		return "level=" + level + ",time=" + time;
	}
}
