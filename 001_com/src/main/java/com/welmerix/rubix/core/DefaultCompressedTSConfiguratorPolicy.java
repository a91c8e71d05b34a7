/*
 * Supplies fixed compression settings. getPolicyData ignores the series, buffers and granularity
 * it receives and always returns policy data with a series length of 12, 12 levels and a float
 * size of 4.
 */
package com.welmerix.rubix.core;

import com.welmerix.concurrentflows.ICompressIntegerSeries;

import java.nio.Buffer;

/**
 * Default implementation of {@link ICompressedTSPolicyConfigurator}
 * 
 */
public class DefaultCompressedTSConfiguratorPolicy implements
		ICompressedTSPolicyConfigurator {

	@Override
	public ICompressedTSPolicyData getPolicyData(
			ICompressIntegerSeries compressIntegerSeries,
			Buffer[] buffersToBeAggregated, Long granularity) {
		return new ICompressedTSPolicyData() {
			
			@Override
			public int getSeriesLength() {
				return 12;
			}
			
			@Override
			public int getLevels() {
				return 12;
			}
			
			@Override
			public int getFloatSize() {
				return 4;
			}
		};
	}
}
