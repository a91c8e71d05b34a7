/*
 * Describes a cube entity built only from a fixed, ordered set of output dimensions and measures,
 * which passes each record through unchanged. All constructors end in the four-argument one, which
 * rejects null sets and stores the bin source. When a cache type is present, it decides
 * aggregation instead of the stored flag. Most other interface methods return null, and
 * requiresTransform reports false.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.rules.IRule;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TrimmerEntity implements ICube {

	public static LinkedHashSet<IDimension> EMPTY_DIMENSIONS = new LinkedHashSet<IDimension>();
	public static LinkedHashSet<IMeasure> EMPTY_MEASURES = new LinkedHashSet<IMeasure>();
	
	protected LinkedHashSet<IMeasure> measures;
	private LinkedHashSet<IDimension> dimensions;
	private boolean isAggregate;
	private ICacheType cacheType;
	private BinSource binSource;
	
	public TrimmerEntity(LinkedHashSet<IDimension> dimensions, LinkedHashSet<IMeasure> measures, BinSource binSource) {
		this(dimensions, measures, true, binSource);
	}
	
	/**
	 * Takes the aggregate flag from the cache type, then keeps the cache type, which from then on
	 * also answers isAggregate.
	 */
	public TrimmerEntity(LinkedHashSet<IDimension> dimensions, LinkedHashSet<IMeasure> measures, ICacheType cacheType, BinSource binSource) {
		this(dimensions, measures, cacheType.isAggregate(), binSource);
		this.cacheType = cacheType;
	}
	
	/**
	 * Both sets are stored as given, not copied, so later changes by the caller, or by a subclass
	 * adding measures, show through the getters.
	 */
	public TrimmerEntity(LinkedHashSet<IDimension> dimensions, LinkedHashSet<IMeasure> measures, boolean isAggregate, BinSource binSource) {
		if(dimensions == null)
			throw new IllegalArgumentException("Dimensions is null");
		if(measures == null)
			throw new IllegalArgumentException("measures is null");
		this.dimensions = dimensions;
		this.measures = measures;
		this.isAggregate = isAggregate;
		setBinSource(binSource);
	}
	
	/**
	 * Builds an aggregate entity with no bin source.
	 */
	public TrimmerEntity(LinkedHashSet<IDimension> dimensions, LinkedHashSet<IMeasure> measures) {
		this(dimensions, measures, true, null);
	}
	@Override
	public CacheIdentifier getCacheIdentifier() {
		return null;
	}
	
	@Override
	public Set<IDimension> getInputDimensions() {
		return null;
	}
	
	@Override
	public Set<IMeasure> getInputMeasures() {
		return null;
	}
	
	@Override
	public LinkedHashSet<IDimension> getOutputDimensions() {
		return dimensions;
	}
	
	@Override
	public LinkedHashSet<IMeasure> getOutputMeasures() {
		return measures;
	}

	/**
	 * Returns a one-element list holding the same, unmodified record.
	 */
	@Override
	public Collection<Record> transform(Record record,
			ITransformationContext tcontext) {
		return Arrays.asList(new Record[] {record});
	}
	
	@Override
	public Map<IDimension, Integer> getFilterForGMF() {
		return null;
	}
	
	@Override
	public ICacheType getCacheType() {
		return cacheType;
	}
	
	public void setCacheType(ICacheType cacheType) {
		this.cacheType = cacheType;
	}
	
	@Override
	public TimeGranularity getTimeGranularity() {
		return null;
	}
	
	@Override
	public BinSource getBinSource() {
		return binSource;
	}
	
	public void setBinSource(BinSource binSource) {
		this.binSource = binSource;
	}
	
	@Override
	public LinkedHashSet<IDimension> getDistributionKeys() {
		return null;
	}
	
	@Override
	public LinkedHashSet<IDimension> getKeys() {
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TrimmerEntity [measures=");
		// Lists at most the first 10 elements of each set, through the helper below.
		builder.append(measures != null ? toString(measures, 10) : null);
		builder.append(", dimensions=");
		builder.append(dimensions != null ? toString(dimensions, 10) : null);
		builder.append(", isAggregate=");
		builder.append(isAggregate);
		builder.append(", cacheType=");
		builder.append(cacheType);
		builder.append(", binSource=");
		builder.append(binSource);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Joins elements with ", " inside brackets, stopping at the end of the collection or at
	 * maxLen, whichever comes first, so a 12-element set with maxLen 10 shows its first 10 only.
	 */
	private String toString(Collection<?> collection, int maxLen) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int i = 0;
		for (Iterator<?> iterator = collection.iterator(); iterator.hasNext()
				&& i < maxLen; i++) {
			if (i > 0)
				builder.append(", ");
			builder.append(iterator.next());
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * A non-null cache type overrides the flag given at construction, including one set later
	 * through setCacheType.
	 */
	@Override
	public boolean isAggregate() {
		if (cacheType != null) {
			return cacheType.isAggregate();
		}
		return isAggregate;
	}
	
	@Override
	public boolean requiresTransform() {
		return false;
	}
	
	@Override
	public Collection<Class<? extends IRule>> getRuleServices() {
		return null;
	}
	
	@Override
	public String getBinClass() {
		return null;
	}

	@Override
	public PrefetchConfiguration getPrefetchConfiguration() {
		return null;
	}
	@Override
	public boolean isNonMemoryCache() {
		return false;
	}
}
