/*
 * Describes one cube: its primitive and derived output dimensions, keys, distribution keys, time
 * granularity, cache type and cache identifier, the annotators that enrich incoming records, and
 * the post-processor that turns an annotated record into output records. Each constructor taking
 * sets of dimensions delegates down to the eleven-argument one; the no-argument constructor fills
 * defaults that the fluent setters, each returning this, can then change. The input and output
 * dimension and measure sets are computed from these settings on the first getter call and then
 * kept, so settings should be complete before any of those getters runs. transform runs all
 * annotators in order and hands the result to the record processor.
 */
package com.welmerix.rubix.core;

import static com.welmerix.rubix.util.Utility.asLinkedHashSet;

import com.google.common.base.Function;
import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.rules.IRule;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BasicCube implements ICube {
	
	/**
	 * Primitive output dimensions; both getInputDimensions and getOutputDimensions start from this
	 * set.
	 */
	private LinkedHashSet<IDimension> primitiveOutPutDim_;
	
	/**
	 * Added after the primitive ones in getOutputDimensions, but never counted among the input
	 * dimensions.
	 */
	private LinkedHashSet<IDimension> derivedOutPutDim_;
	
	/**
	 * Kept sorted by external name, because the main constructor and outPutMeasures both pass
	 * measures through processIMeasures before storing them.
	 */
	private LinkedHashSet<IMeasure> primitiveOutputMeasures_;
	
	private LinkedHashSet<IAnnotator> annotators_;

	private LinkedHashSet<Class> ruleServices;
	
	private LinkedHashSet<IDimension> keys_;
	
	private LinkedHashSet<IDimension> distributionKeys_;
	
	private TimeGranularity timeGranularity_;
	
	private CacheType cacheType_;
	
	/**
	 * When non-null, its name is also entered into cacheIdentifier with the value 1; equals and
	 * hashCode both read it.
	 */
	private ICacheConstants cacheIdentifierStr_;
	
	/**
	 * Compared in equals but left out of hashCode; this stays consistent because cubes that are
	 * equal still agree on the three fields hashCode reads.
	 */
	private CacheIdentifier cacheIdentifier;
	
	private Map<IDimension, Integer> filter_;
	
	/**
	 * requiresTransform treats any processor that is not a DefaultRecordProcessor as needing a
	 * transform.
	 */
	private IRecordPostProcessor recordProcessor = new DefaultRecordProcessor();
	
	private BinSource binSource_;
	
	private String binClass;
	
	private boolean isNonMemoryCache = false;
	
	private boolean forcePopulationOn_ = false;
	
	/**
	 * The four transient sets are caches filled by their getters on first call; default Java
	 * serialization skips them, so after deserialization they are rebuilt on the next getter call.
	 */
	private transient LinkedHashSet<IDimension> outputDimensions_;
	
	private transient LinkedHashSet<IDimension> inputDimensions_;
	
	private transient LinkedHashSet<IMeasure> inputMeasures_;
	
	private transient LinkedHashSet<IMeasure> outputMeasures_;
	
	private PrefetchConfiguration prefetchConfiguration;
	
	public BasicCube(LinkedHashSet<IDimension>primitiveOutPutDim, LinkedHashSet<IDimension> derivedOutPutDim, LinkedHashSet<IDimension> keys, 
			TimeGranularity timeGranularity, CacheType cacheType, ICacheConstants cacheIdentifierStr, Set<IMeasure> outputMeasures) {
		this(primitiveOutPutDim, derivedOutPutDim, keys, timeGranularity, cacheType, cacheIdentifierStr, Utility.<IAnnotator>asLinkedHashSet(), outputMeasures, BinSource.getDefault());
	}
	
	public BasicCube(LinkedHashSet<IDimension>primitiveOutPutDim, LinkedHashSet<IDimension> derivedOutPutDim, LinkedHashSet<IDimension> keys,
			TimeGranularity timeGranularity, CacheType cacheType, ICacheConstants cacheIdentifierStr, Set<IMeasure> outputMeasures, BinSource binSource) {
		this(primitiveOutPutDim, derivedOutPutDim, keys, timeGranularity, cacheType, cacheIdentifierStr, Utility.<IAnnotator>asLinkedHashSet(), outputMeasures, binSource);
	}
	
	public BasicCube(LinkedHashSet<IDimension>primitiveOutPutDim, LinkedHashSet<IDimension> derivedOutPutDim, LinkedHashSet<IDimension> keys,
			TimeGranularity timeGranularity, CacheType cacheType, ICacheConstants cacheIdentifierStr, Set<IMeasure> outputMeasures, String binClass) {
		this(primitiveOutPutDim, derivedOutPutDim, keys, timeGranularity, cacheType, cacheIdentifierStr, Utility.<IAnnotator>asLinkedHashSet(), outputMeasures, BinSource.getDefault(), binClass);
	}
	
	public BasicCube(LinkedHashSet<IDimension>primitiveOutPutDim, LinkedHashSet<IDimension> derivedOutPutDim, LinkedHashSet<IDimension> keys, 
			TimeGranularity timeGranularity, CacheType cacheType, ICacheConstants cacheIdentifierStr, LinkedHashSet<IAnnotator> annotators, Set<IMeasure> outputMeasures) {		
		this(primitiveOutPutDim, derivedOutPutDim, keys, Utility.<IDimension>asLinkedHashSet(), timeGranularity, cacheType, cacheIdentifierStr, annotators, outputMeasures, BinSource.getDefault(), null);
	}
	
	public BasicCube(LinkedHashSet<IDimension> primitiveOutPutDim, LinkedHashSet<IDimension> derivedOutPutDim,
			LinkedHashSet<IDimension> keys, TimeGranularity timeGranularity, CacheType cacheType,
			ICacheConstants cacheIdentifierStr, LinkedHashSet<IAnnotator> annotators, 
			Set<IMeasure> outputMeasures, BinSource binSource) {
		this(primitiveOutPutDim, derivedOutPutDim, keys, Utility.<IDimension>asLinkedHashSet(), timeGranularity, cacheType, 
				cacheIdentifierStr, annotators, outputMeasures, binSource, null);
	}
	
	public BasicCube(LinkedHashSet<IDimension> primitiveOutPutDim, LinkedHashSet<IDimension> derivedOutPutDim,
			LinkedHashSet<IDimension> keys, TimeGranularity timeGranularity, CacheType cacheType,
			ICacheConstants cacheIdentifierStr, LinkedHashSet<IAnnotator> annotators, 
			Set<IMeasure> outputMeasures, BinSource binSource, String binClass) {
		this(primitiveOutPutDim, derivedOutPutDim, keys, Utility.<IDimension>asLinkedHashSet(), timeGranularity, cacheType, 
				cacheIdentifierStr, annotators, outputMeasures, binSource, binClass);
	}
	
	public BasicCube(LinkedHashSet<IDimension> primitiveOutPutDim, LinkedHashSet<IDimension> derivedOutPutDim, LinkedHashSet<IDimension> keys, 
			LinkedHashSet<IDimension> distributionKeys, TimeGranularity timeGranularity, CacheType cacheType, ICacheConstants cacheIdentifierStr,
			 LinkedHashSet<IAnnotator> annotators, Set<IMeasure> outputMeasures) {		
		this(primitiveOutPutDim, derivedOutPutDim, keys, distributionKeys, timeGranularity, cacheType, cacheIdentifierStr, annotators, outputMeasures, BinSource.getDefault(), null);
	}
	
	public BasicCube(LinkedHashSet<IDimension> primitiveOutPutDim, LinkedHashSet<IDimension> derivedOutPutDim,
			LinkedHashSet<IDimension> keys, LinkedHashSet<IDimension> distributionKeys, TimeGranularity timeGranularity, CacheType cacheType,
			ICacheConstants cacheIdentifierStr, LinkedHashSet<IAnnotator> annotators, 
			Set<IMeasure> outputMeasures, BinSource binSource, String binClass) {
		primitiveOutPutDim_ = primitiveOutPutDim;
		derivedOutPutDim_ = derivedOutPutDim;
		keys_ = keys;
		distributionKeys_ = distributionKeys;
		timeGranularity_ = timeGranularity;
		cacheType_ = cacheType;
		cacheIdentifierStr_= cacheIdentifierStr;
		// The identifier starts empty, so a null cacheIdentifierStr leaves it with no entries.
		cacheIdentifier = new CacheIdentifier();
		if(cacheIdentifierStr_ != null)
			cacheIdentifier.put(cacheIdentifierStr_.getName(), 1);
		annotators_ = annotators;
		// A null annotator set is replaced by an empty one, so the getters that iterate
		// annotators_ see an empty set rather than null.
		if(annotators_ == null)
			annotators_ = Utility.asLinkedHashSet();
		// Two measures with the same external name collapse to the first one seen, since
		// processIMeasures sorts them through a TreeSet.
		primitiveOutputMeasures_ = processIMeasures(asLinkedHashSet(outputMeasures));
		recordProcessor = new DefaultRecordProcessor();
		this.binSource_ = binSource;
		this.binClass = binClass;
	}
	
	/**
	 * Defaults to hourly granularity, the ALL_AGGREGATE cache type, the default bin source, empty
	 * sets and an empty identifier; cacheIdentifierStr_, binClass, filter_ and
	 * prefetchConfiguration stay null.
	 */
	public BasicCube() {
		primitiveOutPutDim_ = Utility.asLinkedHashSet();
		derivedOutPutDim_ = Utility.asLinkedHashSet();
		keys_ = Utility.asLinkedHashSet();
		distributionKeys_ = Utility.asLinkedHashSet();
		timeGranularity_ = TimeGranularity.HOUR;
		cacheType_ = CacheType.ALL_AGGREGATE;
		cacheIdentifier = new CacheIdentifier();
		annotators_ = Utility.asLinkedHashSet();
		primitiveOutputMeasures_ = Utility.asLinkedHashSet();
		recordProcessor = new DefaultRecordProcessor();
		binSource_ = BinSource.getDefault();
	}
	
	/**
	 * The sets and the cache identifier are rebuilt from those of bc, while filter_,
	 * recordProcessor and prefetchConfiguration refer to the same objects as in bc.
	 * isNonMemoryCache and forcePopulationOn_ are not taken from bc and start false, and the lazy
	 * caches start null.
	 */
	public BasicCube(BasicCube bc) {
		primitiveOutPutDim_ = asLinkedHashSet(bc.primitiveOutPutDim_);
		derivedOutPutDim_ = asLinkedHashSet(bc.derivedOutPutDim_);
		keys_ = asLinkedHashSet(bc.keys_);
		distributionKeys_ = asLinkedHashSet(bc.distributionKeys_);
		timeGranularity_ = bc.timeGranularity_;
		cacheType_ = bc.cacheType_;
		annotators_ = asLinkedHashSet(bc.annotators_);
		primitiveOutputMeasures_ = asLinkedHashSet(bc.primitiveOutputMeasures_);
		cacheIdentifierStr_ = bc.cacheIdentifierStr_;
		cacheIdentifier = new CacheIdentifier(bc.getCacheIdentifier());
		filter_ = bc.filter_;
		recordProcessor = bc.recordProcessor;
		binSource_ = bc.binSource_;
		binClass = bc.binClass;
		prefetchConfiguration = bc.prefetchConfiguration;
	}
	
	public ICacheType getCacheType() {
		return cacheType_;
	}
        
	public LinkedHashSet<IDimension> getKeys() {
		return keys_;
	}
	
	public LinkedHashSet<IDimension> getDistributionKeys() {
		return distributionKeys_;
	}
	
	public TimeGranularity getTimeGranularity() {
		return timeGranularity_;
	}
	
	public CacheIdentifier getCacheIdentifier() {
		return cacheIdentifier;
	}
	
	public LinkedHashSet<IAnnotator> getAnnotators() {
		return annotators_;
	}

	public LinkedHashSet<IMeasure> getPrimitiveOutputMeasures() {
		return primitiveOutputMeasures_;
	}

	@Override
	public int hashCode() {
		// A null field contributes 0, and the fields are folded with the usual multiplier 31.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((cacheIdentifierStr_ == null) ? 0 : cacheIdentifierStr_
						.hashCode());
		result = prime * result
				+ ((cacheType_ == null) ? 0 : cacheType_.hashCode());
		result = prime
				* result
				+ ((timeGranularity_ == null) ? 0 : timeGranularity_.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Using instanceof lets a subclass instance equal a BasicCube that has the same four
		// values.
		if (!(obj instanceof BasicCube))
			return false;
		BasicCube other = (BasicCube) obj;
		if (cacheIdentifierStr_ == null) {
			if (other.cacheIdentifierStr_ != null)
				return false;
		} else if (!cacheIdentifierStr_.equals(other.cacheIdentifierStr_))
			return false;
		if(!cacheIdentifier.equals(other.getCacheIdentifier())) {
			return false;
		}
		if (cacheType_ == null) {
			if (other.cacheType_ != null)
				return false;
		} else if (!cacheType_.equals(other.cacheType_))
			return false;
		if (timeGranularity_ == null) {
			if (other.timeGranularity_ != null)
				return false;
		} else if (!timeGranularity_.equals(other.timeGranularity_))
			return false;
		return true;
	}

	public BasicCube primitiveOutPutDim(LinkedHashSet<IDimension> primitiveOutPutDim) {
		this.primitiveOutPutDim_ = primitiveOutPutDim;
		return this;
	}
	
	public BasicCube derivedOutPutDim(LinkedHashSet<IDimension> derivedOutPutDim) {
		this.derivedOutPutDim_ = derivedOutPutDim;
		return this;
	}

	public BasicCube keys_(LinkedHashSet<IDimension> keys) {
		this.keys_ = keys;
		return this;
	}
	
	public BasicCube distributionKeys(LinkedHashSet<IDimension> distributionKeys) {
		this.distributionKeys_ = distributionKeys;
		return this;
	}
	
	public BasicCube timeGranularity(TimeGranularity timeGranularity) {
		this.timeGranularity_ = timeGranularity;
		return this;
	}
	
	/**
	 * Replaces the whole identifier, including any name added by the constructor or by
	 * cacheIdentifierStr, so if both are used this must be called first.
	 */
	public BasicCube cacheIdentifier(CacheIdentifier identifier) {
		this.cacheIdentifier = identifier;
		return this;
	}
	
	public BasicCube cacheType(CacheType cacheType) {
		this.cacheType_ = cacheType;
		return this;
	}

	/**
	 * Adds to the current identifier rather than resetting it, so calling it with two different
	 * names leaves both names in cacheIdentifier.
	 */
	public BasicCube cacheIdentifierStr(ICacheConstants cacheIdentifierStr) {
		this.cacheIdentifierStr_ = cacheIdentifierStr;
		if(cacheIdentifierStr_ != null)
			cacheIdentifier.put(cacheIdentifierStr_.getName(), 1);
		return this;
	}
	
	public BasicCube outPutMeasures(LinkedHashSet<IMeasure> primitiveOutputMeasures) {
		// Re-sorted by external name, the same way the constructor stores measures.
		this.primitiveOutputMeasures_ = processIMeasures(primitiveOutputMeasures);
		return this;
	}	
	
	public BasicCube annotators(LinkedHashSet<IAnnotator> annotators) {
		this.annotators_ = annotators;
		
		return this;
	}

	public BasicCube filter(Map<IDimension, Integer> filter) {
		this.filter_ = filter;
		return this;
	}
	
	@Deprecated
	public Map<IDimension, Integer> getFilterForGMF() {
		// With no filter set, a new empty map is returned each time, so entries put into it are
		// not kept by the cube.
		if(filter_ == null)
			return new HashMap<IDimension, Integer>();
		return filter_;
	}
	

	/**
	 * The result is the primitive output dimensions plus the input dimensions of every annotator;
	 * derived output dimensions are left out.
	 */
	public Set<IDimension> getInputDimensions() {
		if (inputDimensions_ == null) {
			LinkedHashSet<IDimension> annotatorsInputDimensions = asLinkedHashSet(annotators_, new Function<IAnnotator, Collection<IDimension>>(){

				@Override
				public Collection<IDimension> apply(IAnnotator from) {
					return from.getInputDimensions();
				}
				
			});
			inputDimensions_ = asLinkedHashSet(primitiveOutPutDim_, annotatorsInputDimensions);
		}
		return inputDimensions_;
	}

	public Set<IMeasure> getInputMeasures() {
		if (inputMeasures_ == null) {
			LinkedHashSet<IMeasure> annotatorsInputMeasures = asLinkedHashSet(annotators_, new Function<IAnnotator, Collection<IMeasure>>(){

				@Override
				public Collection<IMeasure> apply(IAnnotator from) {
					return from.getInputMeasures();
				}
				
			});
			// Primitive output measures and annotator input measures are merged and re-sorted by
			// external name, so a measure name found in both appears only once.
			inputMeasures_ = processIMeasures(asLinkedHashSet(primitiveOutputMeasures_, annotatorsInputMeasures));
		}
		return inputMeasures_;
	}

	
	public LinkedHashSet<IDimension> getOutputDimensions() {
		if (outputDimensions_ == null) {
			// Primitive dimensions come before derived ones.
			outputDimensions_ = asLinkedHashSet(primitiveOutPutDim_, derivedOutPutDim_);
		}
		return outputDimensions_;
	}

	public LinkedHashSet<IMeasure> getOutputMeasures() {
		if (outputMeasures_ == null) {
			LinkedHashSet<IMeasure> annotatorsOutputMeasures = asLinkedHashSet(annotators_, new Function<IAnnotator, Collection<IMeasure>>(){
				@Override
				public Collection<IMeasure> apply(IAnnotator from) {
					return from.getOutputMeasures();
				}
			});
			// Same merge as getInputMeasures, but with each annotator's output measures, sorted by
			// external name.
			outputMeasures_ = processIMeasures(asLinkedHashSet(primitiveOutputMeasures_, annotatorsOutputMeasures));
		}
		return outputMeasures_;
	}

	/**
	 * Sorts the measures by their external name.
	 */
	private LinkedHashSet<IMeasure> processIMeasures(Set<IMeasure> measures) {
		// A TreeSet with this comparator both orders and deduplicates: adding measures named b, a,
		// b keeps a and then the first b, because TreeSet.add does not replace an element that
		// compares equal.
		TreeSet<IMeasure> sortedMeasures = new TreeSet<IMeasure>(new Comparator<IMeasure>(){
		
			@Override
			public int compare(IMeasure o1, IMeasure o2) {
				return o1.getExternalName().compareTo(o2.getExternalName());
			}
			
		});
		for(IMeasure measure : measures){
			sortedMeasures.add(measure);
		}
		// Copying into a LinkedHashSet keeps the sorted order for callers that expect a
		// LinkedHashSet.
		return new LinkedHashSet<IMeasure>(sortedMeasures);
	}

	public BinSource getBinSource() {
		return this.binSource_;
	}
	
	public void setBinSource(BinSource binSource) {
		this.binSource_ = binSource;
	}
	
	public String getBinClass() {
		return binClass;
	}

	public BasicCube binClass(String binClass) {
		this.binClass = binClass;
		return this;
	}
	
    /**
     * Takes a record and applies all incoming annotators
     * and returns the annotated record
     * 
     * @param record  The record to annotate
     * @param tContext The transformation context used to pass parameters
     * @return The annotated record
     */
    protected Record annotateRecord(Record record, ITransformationContext tContext) {
        Record annotatedRecord = record;
        // Each annotator receives the previous annotator's output, so the order of annotators_
        // decides which annotations later annotators can see.
        if(annotators_ != null && !annotators_.isEmpty()) {
            for(IAnnotator annotator : annotators_) {
                annotatedRecord = annotator.annotate(annotatedRecord, tContext);
            }
            return annotatedRecord;
        } else {
        	// With no annotators, the input record itself is returned.
        	return record;
        }
   
    }
    
	 /**
     * Takes a record and generates a copy of it
     * for every given id, with that id placed in the given dimension
     * 
     * 
     * @param record The source record which acts as a template to populate new records
     * @param name   The dimension in which new values are to be placed
     * @param ids    The values which need to be added
     * @return Records which were fanned out as required
     */
	protected Collection<Record> transform(Record record, IDimension name, Collection<Integer> ids) {
    	Collection<Record> records = new ArrayList<Record>();
    		// Example: ids 7 and 9 give two records, each built by CubeUtils.copy over the output
    		// dimensions, with name set to 7 in the first and 9 in the second; empty ids give an
    		// empty list.
    		for(Integer prospectID : ids ) {
    			Record tempRecord = CubeUtils.copy(record, this.getOutputDimensions());
    			tempRecord.putDimension(name, prospectID);
    			records.add(tempRecord);
    		}
    	
    	return records;
    }
    
    public boolean requiresTransform() {
    	// A processor that subclasses DefaultRecordProcessor still counts as default here, because
    	// the check uses instanceof.
    	if((annotators_ != null && !annotators_.isEmpty()) || !(recordProcessor instanceof DefaultRecordProcessor)) {
    		return true;
    	}
    	return false;
    }
    
    public Collection<Record> transform(Record record, ITransformationContext tcontext) {
		// Annotation runs first so the processor works on the enriched record; the processor can
		// turn one record into any number of records.
		Record annotatedRecord = annotateRecord(record, tcontext);
		return recordProcessor.process(annotatedRecord);
    }
    
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append("BasicCube [cacheIdentifierStr_=");
		builder.append(cacheIdentifierStr_);
		builder.append(", cacheType_=");
		builder.append(cacheType_);
		builder.append(", timeGranularity_=");
		builder.append(timeGranularity_);
		builder.append(", cacheIdentifier=");
		builder.append(cacheIdentifier.toString());
		builder.append("]");
    	return builder.toString();
    }

	public BasicCube recordProcessor(IRecordPostProcessor recordProcessor) {
		this.recordProcessor = recordProcessor;
		return this;
	}
	
	/**
	 * Delegates to the cache type, so cacheType_ must be non-null when this is called.
	 */
	public boolean isAggregate() {
		return cacheType_.isAggregate();
	}

	/**
	 * Built anew on every call by merging the rule classes of all annotators; an annotator that
	 * returns null contributes nothing.
	 */
	@Override
	public Collection<Class<? extends IRule>> getRuleServices() {
		LinkedHashSet<Class<? extends IRule>> ruleServices = Utility.asLinkedHashSet(annotators_,
				new Function<IAnnotator, Collection<Class<? extends IRule>>>() {
					@Override
					public Collection<Class<? extends IRule>> apply(
							IAnnotator input) {
						Collection<Class<? extends IRule>> ruleClasses = input
								.getRuleServices();
						if (ruleClasses == null) {
							ruleClasses = new LinkedHashSet<Class<? extends IRule>>();
						}
						return ruleClasses;
					}
				});
		return ruleServices;
	}
	
	public PrefetchConfiguration getPrefetchConfiguration() {
		return prefetchConfiguration;
	}
	
	public BasicCube prefetchConfiguration(PrefetchConfiguration prefetchConfiguration) {
		this.prefetchConfiguration = prefetchConfiguration;
		return this;
	}

	@Override
	public boolean isNonMemoryCache() {
		return isNonMemoryCache;
	}
	
	public BasicCube setNonMemoryCache(boolean isNonMemoryCache) {
		this.isNonMemoryCache = isNonMemoryCache;
		return this;
	}

	/**
	 * Makes the same assignment as cacheType.
	 */
	public BasicCube setCacheType(CacheType timeseriesCounterPart) {
		this.cacheType_ = timeseriesCounterPart;
		return this;
	}

	/**
	 * The Boolean argument is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public BasicCube forcePoulate(Boolean forcePopulate) {
		this.forcePopulationOn_ = forcePopulate;
		return this;
	}
}
