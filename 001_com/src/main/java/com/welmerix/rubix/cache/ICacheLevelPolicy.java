package com.welmerix.rubix.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The levels (in seconds) of a tree cache and how they nest: a point of a parent level is made
 * of the points of its children level that lie in it.
 */
public interface ICacheLevelPolicy extends Serializable {

	/** The smallest level. */
	long getBaseLevel();

	/** The next coarser level, or -1 when there is none. */
	long getParentLevel(long currentLevel);

	/** The next finer level, or -1 at the base level. */
	long getChildrenLevel(long currentLevel);

	/** The next finer level, or -1 at the base level. */
	long getLowerLevel(long currentLevel);

	/**
	 * The parent level of level mapped to the start times of all points of level that lie in the
	 * parent point containing time; empty when level has no parent.
	 */
	Map<Long, List<Long>> getParentSiblingMap(long level, long time);

	/** All coarser levels, nearest first. */
	List<Long> getParentHierarchy(long currentLevel);

	/** Start times of the children-level points that make the point of level starting at time. */
	List<Long> getChildrenIntervals(long time, long level);

	/** The first point start of level at or after timestamp. */
	long getCeilingToLevel(long timestamp, long level);

	/** The point start of level at or before timestamp. */
	long getFloorToLevel(long timestamp, long level);

	/**
	 * The fewest points that cover [startTime, endTime) exactly, as level to point start times.
	 */
	Map<Long, List<Long>> getRequiredIntervals(long startTime, long endTime);
}
