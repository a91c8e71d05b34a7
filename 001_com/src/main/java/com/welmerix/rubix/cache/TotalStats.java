/*
 * Running totals of seven size figures: each add call adds its arguments onto the matching fields,
 * which start at 0.0 and are never reset, and the getters read the sums.
 */
package com.welmerix.rubix.cache;

public class TotalStats {

	private double cacheMetadata;
	private double diskMetadata;
	private double cacheData;
	private double flashData;
	private double doubleDataTypeSize;
	private double byteBufferDataTypeSize;
	private double actualCacheDataStructureSize;
	

	/**
	 * Arguments go to fields by position, so callers must pass them in the declared order; a
	 * negative value lowers its total.
	 */
	public void add(double cacheMetadata, double diskMetadata, double cacheData, double flashData, double doubleDataTypeSize, double byteBufferDataTypeSize, double actualCacheDataStructureSize)
	{
		this.cacheMetadata += cacheMetadata;
		this.diskMetadata += diskMetadata;
		this.cacheData += cacheData;
		this.flashData += flashData;
		this.doubleDataTypeSize += doubleDataTypeSize;
		this.byteBufferDataTypeSize += byteBufferDataTypeSize;
		this.actualCacheDataStructureSize += actualCacheDataStructureSize;
	}
	// getters
	public double getCacheMetadata() {
		return cacheMetadata;
	}
	public double getDiskMetadata() {
		return diskMetadata;
	}
	public double getCacheData() {
		return cacheData;
	}
	public double getFlashData() {
		return flashData;
	}
	public double getDoubleDataTypeSize() {
		return doubleDataTypeSize;
	}
	public double getByteBufferDataTypeSize() {
		return byteBufferDataTypeSize;
	}
	public double getActualCacheDataStructureSize() {
		return actualCacheDataStructureSize;
	}
}
