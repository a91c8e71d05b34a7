/*
 * Exposes three int settings of a compressed series policy: levels, float size and series length.
 */
package com.welmerix.rubix.core;

public interface ICompressedTSPolicyData {
	public int getLevels();
	public int getFloatSize();
	public int getSeriesLength();
}
