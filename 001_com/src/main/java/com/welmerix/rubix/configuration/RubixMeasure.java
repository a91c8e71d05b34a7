package com.welmerix.rubix.configuration;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.BinaryFunction;
import com.welmerix.rubix.core.Function;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.INumericFunction;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.MeasureRange;
import com.welmerix.rubix.core.MeasureType;
import com.welmerix.rubix.core.PCSAFunction;

/**
 * The application's basic measures, the ones the bins of the column store hold: the download
 * volume and its percentage, summed over records, and the unique subscribers, bitmaps merged by
 * the PCSA function.
 */
public enum RubixMeasure implements IMeasure {

	DownloadVolume(Double.class, true),
	DownloadVolumePercent(Double.class, true),
	UniqueSubscribers(ByteBuffer.class, false);

	private final Class<? extends Object> dataType;
	private final boolean subtractible;
	private transient BinaryFunction binaryFunction;

	private RubixMeasure(Class<? extends Object> dataType, boolean subtractible) {
		this.dataType = dataType;
		this.subtractible = subtractible;
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public String getExternalName() {
		return name();
	}

	@Override
	public int priority() {
		return 0;
	}

	@Override
	public MeasureType getType() {
		return MeasureType.BASIC;
	}

	@Override
	public INumericFunction getAggregationFunction() {
		return Function.ADD;
	}

	/**
	 * Only the bitmap measure has one; it is made on first use.
	 */
	@Override
	public synchronized BinaryFunction getBinaryFunction() {
		if (binaryFunction == null && dataType == ByteBuffer.class) {
			binaryFunction = new PCSAFunction();
		}
		return binaryFunction;
	}

	@Override
	public Class<? extends Object> getDataType() {
		return dataType;
	}

	@Override
	public MeasureRange getMeasureRange() {
		return MeasureRange.DEFAULT;
	}

	@Override
	public boolean isSubtractible() {
		return subtractible;
	}

	@Override
	public boolean isOptimizable() {
		return true;
	}

	@Override
	public boolean isCompressable() {
		return false;
	}

	@Override
	public boolean isAttributeValueSketch() {
		return false;
	}

	@Override
	public IDimension getCompressedDimension() {
		return null;
	}

	/**
	 * @return the measure of that name, or null when the application has none
	 */
	public static RubixMeasure getMeasure(String name) {
		for (RubixMeasure measure : values()) {
			if (measure.name().equals(name)) {
				return measure;
			}
		}
		return null;
	}
}
