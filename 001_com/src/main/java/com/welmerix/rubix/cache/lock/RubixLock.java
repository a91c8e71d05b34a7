/*
 * Serializes work on overlapping time ranges within a named group. A static map keeps, for each
 * group name, a map from each caller's Range to its RubixLock, and entries whose ranges overlap
 * share one ReentrantLock. lock registers the caller's range and loops on tryLock, waiting on that
 * ReentrantLock's monitor while another thread holds it. unlock releases it, drops the entry and
 * wakes the waiters, so each RubixLock returned by lock is released through its own unlock.
 */
package com.welmerix.rubix.cache.lock;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class RubixLock {

	private static Logger logger = LoggerFactory.getLogger(RubixLock.class);

	/**
	 * Group maps are only ever added here; Range defines no equals or hashCode, so inner keys
	 * match by identity.
	 */
	private static ConcurrentHashMap<String, Map<Range, RubixLock>> locks = new ConcurrentHashMap<String, Map<Range, RubixLock>>();
	private String gmfName;
	private Range range;
	private ReentrantLock reenterantLock;

	/**
	 * Gives a lazily joined view of the values of every group map, read without taking any group's
	 * monitor.
	 */
	public static Iterable<RubixLock> currentLocks() {
		return Iterables.concat(Iterables.transform(locks.values(),
				new Function<Map<Range, RubixLock>, Collection<RubixLock>>() {

					@Override
					public Collection<RubixLock> apply(Map<Range, RubixLock> input) {
						return input.values();
					}
				}));

	}

	private RubixLock(String granularity, Range r) {
		this(granularity, r, new ReentrantLock());
	}

	private RubixLock(String gmfName, Range r, ReentrantLock renterantLock) {
		this.range = r;
		this.gmfName = gmfName;
		this.reenterantLock = renterantLock;
	}

	public static RubixLock lock(String granularity, Range r) {
		// putIfAbsent followed by get leaves concurrent callers for a new group sharing the single
		// map that was stored.
		locks.putIfAbsent(granularity, new HashMap<Range, RubixLock>());
		Map<Range, RubixLock> ls = locks.get(granularity);
		RubixLock lock = createLock(ls, r, granularity);
		while (!lock.reenterantLock.tryLock()) {
			try {
				synchronized (lock.reenterantLock) {
					if (lock.reenterantLock.isLocked()) {
						lock.reenterantLock.wait();
					}
				}
			} catch (InterruptedException e) {
				logger.error("Got exception, continuing wait", e);
			}
			// The entry is dropped and rebuilt so the next tryLock uses whichever ReentrantLock
			// createLock now picks for this range.
			remove(lock, false);
			lock = createLock(ls, r, granularity);
		}

		return lock;
	}

	/**
	 * Registers r under its own key. It reuses the ReentrantLock of an overlapping entry that
	 * another thread holds, else of the last overlapping entry found, or creates a new one if
	 * nothing overlaps.
	 */
	private static RubixLock createLock(Map<Range, RubixLock> ls, Range r, String granularity) {
		synchronized (ls) {
			RubixLock lock = null;
			for (Range range : ls.keySet()) {
				if (range.isOverlap(r)) {
					lock = ls.get(range);
					if (lock.reenterantLock.isLocked() && !lock.reenterantLock.isHeldByCurrentThread()) {
						break;
					}
				}
			}
			if (lock == null) {
				lock = new RubixLock(granularity, r);
				logger.info("created {}", lock);
			} else {
				lock = new RubixLock(granularity, r, lock.reenterantLock);
				logger.info("duplicated {}", lock);
			}
			// Overlapping entries share a ReentrantLock but each keeps its own key, so removing
			// one leaves the others registered.
			ls.put(r, lock);
			return lock;
		}
	}

	public void unlock() {
		reenterantLock.unlock();
		// The ReentrantLock is released before the entry is removed and the waiters on its monitor
		// are woken to retry tryLock.
		remove(this, true);
	}

	private static void remove(RubixLock lock, boolean notify) {
		Map<Range, RubixLock> ls = locks.get(lock.gmfName);
		if (ls == null) {
			throw new IllegalAccessError("No locks for " + lock.gmfName);
		}
		synchronized (ls) {
			ls.remove(lock.range);
			logger.info("removed {} ", lock);
		}
		if (notify) {
			synchronized (lock.reenterantLock) {
				lock.reenterantLock.notifyAll();
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RubixLock [reenterantLock=");
		builder.append(reenterantLock);
		builder.append(", range=");
		builder.append(range);
		builder.append(", gmfName=");
		builder.append(gmfName);
		builder.append("]");
		return builder.toString();
	}
	
}
