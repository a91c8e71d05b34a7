package com.tallmaple.gcl;

/**
 * Stand-in for the TM management daemon's client library, GCL (which can't be had): the flags of
 * a binding query. The stand-in's IterateBinding always lists the direct children of a node.
 */
public class BnQueryNodeFlags {

	private final long flags;

	public BnQueryNodeFlags(long flags) {
		this.flags = flags;
	}

	public long getFlags() {
		return flags;
	}
}
