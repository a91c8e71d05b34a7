/*
 * Produces ICompressedTSPolicyData from an ICompressIntegerSeries, an array of buffers and a
 * configuration id.
 */
package com.welmerix.rubix.core;

import com.welmerix.concurrentflows.ICompressIntegerSeries;

import java.nio.Buffer;

public interface ICompressedTSPolicyConfigurator {
	
	public ICompressedTSPolicyData getPolicyData(ICompressIntegerSeries func, Buffer[] data, Long configurationId);
}
