/*
 * Reads configuration trees from a GCL binding store and turns them into filter, granularity, bin
 * and matrix registrations kept by the Filter, Granularity and Bin classes. One instance is built
 * in the static initializer around a Resolver whose class name comes from a property. loadConfig
 * then walks the filter, granularity, bin and matrix subtrees in that order, reading each child
 * binding's sub-values by path. Dimensions and measures are looked up through inherited methods,
 * and entries that reference something that does not resolve are logged and skipped. A
 * matrix-to-bin map is written while bins load and read while matrices load, and the time zone is
 * fetched lazily and cached.
 */
package com.welmerix.rubix.configuration;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.Resolver;
import com.welmerix.rubix.util.TMUtil;
import com.tallmaple.common.LcLogFacility;
import com.tallmaple.common.LcLogOptions;
import com.tallmaple.common.LcLogSeverity;
import com.tallmaple.common.LcLogTargets;
import com.tallmaple.common.LcMsgTags;
import com.tallmaple.common.Syslog;
import com.tallmaple.gcl.BnBinding;
import com.tallmaple.gcl.BnQueryNodeFlags;
import com.tallmaple.gcl.GclErrorException;
import com.tallmaple.gcl.GclWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TMConfiguration extends AbstractConfiguration {

	private static Logger logger = LoggerFactory.getLogger(TMConfiguration.class);
	
	/**
	 * Each constant's string is compared with the mcf_type binding of a granularity field; a field
	 * counts as ADJACENT only when that binding equals "1".
	 */
	public enum MCFType {
		
		NONE("0"),
		ADJACENT("1");
		
		private String value;
		
		private MCFType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}

	private static TMConfiguration instance;

	/**
	 * Cached result of getTimeZone; it stays null until a fetch returns a non-null value.
	 */
	private String timeZone;

	/**
	 * Maps a full matrix binding path such as /nr/se/config/matrix/X to its bin name.
	 * loadTimeGranularity replaces the map on each call and loadMatrix reads it, so it is null
	 * before the bins are loaded.
	 */
	private Map<String, String> matrixBinNames;
	
	static {
        try {
                // Any Throwable here, including a failed Syslog init or a bad or non-Resolver
                // class name, becomes an IllegalArgumentException escaping the static initializer,
                // so the first use of the class fails with ExceptionInInitializerError.
                Syslog.get().Init("Java", "xyz", new LcLogOptions(0L), new LcMsgTags(0L), LcLogSeverity.DEBUG, LcLogFacility.LOCAL0, new LcLogTargets(1L));
                Syslog.get().SetThreadId(1);
                instance = new TMConfiguration((Resolver) Class.forName(RubixProperties.RESOLVER.getValue()).newInstance());
        } catch (Throwable e) {
                throw new IllegalArgumentException("Incorrect Resolver " + RubixProperties.RESOLVER.getValue(),e);
        }
       
	}

	private TMConfiguration(Resolver r) {
		super(r);
	}

	public static TMConfiguration getInstance() {
		// Once class initialization has succeeded, instance is already set; this check only throws
		// NullPointerException with the given message if it is not.
		Preconditions.checkNotNull(instance, "TMConfig wiring Error");
		return instance;
	}

	@Override
	public void loadConfig() {
		try {
			loadFilters();
			loadGranularity();
			loadTimeGranularity();
			// Order matters: loadMatrix looks up the filters and granularities built by the first
			// two loaders, and reads the bin of each matrix, which only
			// loadTimeGranularity records. loadTimeGranularity in turn needs the granularities to
			// exist already.
			loadMatrix();
		} catch (TimeoutException e) {
			throw new IllegalStateException("Connection timed out in TallMaple",e);
		} catch (InterruptedException e) {
			throw new IllegalStateException("Interrupted..",e);			
		} catch (GclErrorException e) {
			throw new IllegalStateException("GCL Error",e);			
		}
	}

	private void loadMatrix()throws TimeoutException, InterruptedException,
			GclErrorException  {
		GclWrapper wrapper = TMUtil.getInstance().getGCLClient();
		Collection<BnBinding> matrixList = wrapper.IterateBinding(
				"/nr/se/config/matrix", new BnQueryNodeFlags(
						8192L)); // got matrix
															// list
		for (BnBinding binding : matrixList) {
			String matrixPath = binding.GetName();
			String matrixName = binding.GetValue().GetString();

			String granBind = matrixPath + "/granularity";
			String metricBind = matrixPath + "/metric";
			String granValue = wrapper.GetBindingValueString(granBind);
			String metricValue = wrapper.GetBindingValueString(metricBind);
			
			// Only the first filter is used
			ArrayList<BnBinding> filterBindings = wrapper.IterateBinding(matrixPath + "/filter", new BnQueryNodeFlags(
					8192L));
			
			String filterName = filterBindings.get(0).GetValue().GetString();

			Collection<IMeasure> measures = getMeasure(metricValue);
			if(measures==null || measures.isEmpty()) {
				logger.error("No Measure corresponding to " + metricValue + " for matrix  " + matrixName);
				continue;
			}
			
			Granularity granularity = Granularity.getInstance(granValue);
			if(granularity==null) {
				logger.error("No granularity corresponding to " + granValue + " for matrix  " + matrixName);
				continue;
			}
			
			
			Filter filter = Filter.getInstance(filterName);
			if(filter==null) {
				logger.error("No filter corresponding to " + filterName + " for matrix  " + matrixName);
				continue;
			}
			// The key is the matrix's binding name, which matches loadTimeGranularity's key only
			// when a bin lists the matrix by the last segment of that path.
			String binName = matrixBinNames.get(matrixPath);
			if(binName==null) {
				logger.error("No bin corresponding to matrix  " + matrixName);
				continue;
			}
			// One Bin entry is added per measure; a metric resolving to 3 measures gives 3 Bin.add
			// calls sharing the matrix name, granularity, filter and bin.
			for(IMeasure measure : measures) {
				Bin.add(matrixName,granularity, measure,filter, binName);
			}
		}
	
	}

	private void loadGranularity() throws TimeoutException,
			InterruptedException, GclErrorException  {
		GclWrapper wrapper = TMUtil.getInstance().getGCLClient();

		ArrayList<BnBinding> granList = wrapper.IterateBinding(
				"/nr/se/config/granularity", new BnQueryNodeFlags(
						8192L));

		granLoop:
		for (BnBinding binding : granList) {
			String granPath = binding.GetName();
			String granName = binding.GetValue().GetString();

			Collection<BnBinding> fieldList = wrapper.IterateBinding(granPath
					+ "/field", new BnQueryNodeFlags(
					8192L));
			List<Map.Entry<Integer, IDimension>> dims = new ArrayList<Map.Entry<Integer, IDimension>>();
			// Each field contributes its dimensions under its index_order number, which later
			// decides the dimension order within the granularity.
			for (BnBinding fieldBinding : fieldList) {
				String fieldName = fieldBinding.GetName();
				String indexOrder = fieldName + "/index_order";
				String mcfType = fieldName + "/mcf_type";
				String indexOrderValue = wrapper.GetBindingValueString(indexOrder);
				int indexOrderNum = Integer.parseInt(indexOrderValue);
				String fieldNameValue = wrapper.GetBindingValueString(fieldName);
				String mcfTypeValue = wrapper.GetBindingValueString(mcfType);
				if (mcfTypeValue!=null && mcfTypeValue.equals(MCFType.ADJACENT.getValue())) {
					// Because this branch runs only when mcfTypeValue is "1", the loop covers i =
					// 0 and 1: field "f" adds f_1 and then f_2, both under the same index order.
					for(int i = 0 ; i <= Integer.parseInt(mcfTypeValue) ; i++) {
						IDimension link = getDimension(fieldNameValue+"_"+(i+1));
						if(link == null) {
							logger.error("No dimension corresponding to " + fieldNameValue + " for granularity  " + granName);
							// a missing adjacent dimension skips the whole granularity
							continue granLoop;
						}
						dims.add(Maps.immutableEntry(indexOrderNum, link));
					}
				} else {
					IDimension dim = getDimension(fieldNameValue);
					if(dim == null) {
						logger.error("No dimension corresponding to " + fieldNameValue + " for granularity  " + granName);
						// Unlike the adjacent case, a missing plain dimension drops only this
						// field, and the granularity is still registered with the rest.
						continue;
					}
					dims.add(Maps.immutableEntry(indexOrderNum, dim));
				}

			}
			// Collections.sort is stable, so entries with equal index orders, such as the adjacent
			// pair f_1 and f_2, keep their insertion order.
			Collections.sort(dims,new Comparator<Map.Entry<Integer, IDimension>>(){
				@Override
				public int compare(Map.Entry<Integer, IDimension> o1,
						Map.Entry<Integer, IDimension> o2) {
					return o1.getKey().compareTo(o2.getKey());
				}
			});
			
			// Collections2.transform returns a live view over dims, so it must be built after the
			// sort to expose the dimensions in index order.
			Collection<IDimension> orderedDims = Collections2.transform(dims, new Function<Map.Entry<Integer, IDimension>, IDimension>() {
				
				@Override
				public IDimension apply(Map.Entry<Integer, IDimension> from) {
					return from.getValue();
				}
			});
			Granularity.add(new Granularity(granName, orderedDims));

		}
	}
	
	private void loadFilters() throws TimeoutException,
			InterruptedException, GclErrorException {
		GclWrapper wrapper = TMUtil.getInstance().getGCLClient();

		Collection<BnBinding> filters = wrapper.IterateBinding("/nr/se/config/filter", 
				new BnQueryNodeFlags(8192L));
		
		for(BnBinding filter : filters) {
			String filterPath = filter.GetName();
			String filterName = filter.GetValue().GetString();
			
			Map<IDimension,Integer> fieldValues = new HashMap<IDimension, Integer>();
			Collection<BnBinding> fields = wrapper.IterateBinding(filterPath+"/field", 
					new BnQueryNodeFlags(8192L));
			for(BnBinding field : fields) {
				String fieldPath = field.GetName();
				String fieldName = field.GetValue().GetString();
				String value = wrapper.GetBindingValueString(fieldPath + "/value");
				IDimension dimension = getDimension(fieldName);
				if(dimension==null)
				{
					logger.error("No dimension corresponding to " + fieldName + " in filter "+ filterName);
				    continue;
				}
				// The value must parse as an int; a filter maps each resolved dimension to that
				// number, and a repeated dimension keeps the last value.
				fieldValues.put(dimension, Integer.parseInt(value));
			}
			// Fields whose dimension is missing are left out, so a filter can be registered with
			// fewer fields, or none.
			Filter.add(new Filter(filterName, fieldValues));			
		}
	}
	
	@Override
	public String [] getSEClasses() {
		// Returns the value of each child of the bin subtree in iteration order, using the same
		// unchecked-exception mapping as loadConfig.
		LinkedList<String> nameList = new LinkedList<String>();
		GclWrapper wrapper = TMUtil.getInstance().getGCLClient();
		List<BnBinding> SEClassList = null;
		List<BnBinding> bindingList = new ArrayList<BnBinding>();
		try {
			SEClassList = wrapper.IterateBinding("/nr/se/config/bin",
					new BnQueryNodeFlags(8192L));
			for (int i = 0; i < SEClassList.size(); i++)
			{
				BnBinding binding = SEClassList.get(i);
				String value = binding.GetValue().GetString();
				nameList.add(value);
			}
		} catch (TimeoutException e) {
			throw new IllegalStateException("Connection timed out in TallMaple",e);
		} catch (InterruptedException e) {
			throw new IllegalStateException("Interrupted..",e);			
		} catch (GclErrorException e) {
			throw new IllegalStateException("GCL Error",e);			
		}
	    
		String [] retArr = new String[0];
		// Passing a zero-length array lets toArray allocate a String array of exactly the list's
		// size.
		retArr = nameList.toArray(retArr);
		return retArr;
		
		
	}

	private void loadTimeGranularity() throws TimeoutException,
			InterruptedException, GclErrorException {
		GclWrapper wrapper = TMUtil.getInstance().getGCLClient();
		ArrayList<BnBinding> binList = wrapper.IterateBinding(
				"/nr/se/config/bin", new BnQueryNodeFlags(
						8192L));
		matrixBinNames = new HashMap<String, String>();

		for (BnBinding binBinding : binList) {
			String binName = binBinding.GetName();
			String binVal = binBinding.GetValue().GetString();
			String binInterval = wrapper.GetBindingValueString(binName + "/bin_interval");
			// bin_interval must parse as a long; a bin whose interval has no matching time
			// granularity is logged and skipped, together with its matrices.
			TimeGranularity timeGranularity = TimeGranularity.getTimeGranularity(Long.parseLong(binInterval));
			if(timeGranularity==null) {
				logger.error("No time granularity corresponding to bin interval: "+ binInterval);
				continue;
			}
			// loadMatrix later passes this bin name to Bin.add, read back per matrix.
			timeGranularity.setName(binVal);
			Bin.addBin(new Bin(binVal, timeGranularity));
			ArrayList<BnBinding> matrixList = wrapper.IterateBinding(
					binName + "/matrix", new BnQueryNodeFlags(
							8192L));

			for (BnBinding matrixBinding : matrixList) {
				String bindingPath = matrixBinding.GetName();
				String matrixVal = matrixBinding.GetValue().GetString();
				// A matrix listed under several bins keeps the bin name that is put last.
				matrixBinNames.put("/nr/se/config/matrix/" + matrixVal, binVal);
				String granularityName = wrapper.GetBindingValueString("/nr/se/config/matrix/"
						+ matrixVal + "/granularity");
				Granularity granularity = Granularity
						.getInstance(granularityName);
				// A matrix whose granularity name is not registered is passed over silently here;
				// the matrix itself is still mapped to the bin.
				if (granularity != null) {
					granularity.setTimeGranularity(timeGranularity);
				}

			}
		}

	}

	public static void main(String args[]) throws InterruptedException {
		final String processName = "QE";
		String loggerName = "TMConfiguration";
		// The static initializer has already run by the time main starts, so this Init call comes
		// after the one in the static block; getInstance then only returns the existing instance.
		Syslog.get().Init(processName, loggerName, new LcLogOptions(0L),
				new LcMsgTags(0L), LcLogSeverity.DEBUG, LcLogFacility.LOCAL0,
				new LcLogTargets(1L));
		Syslog.get().SetThreadId(1);

		TMConfiguration config = TMConfiguration.getInstance();
		System.out.println("Exit..main");
	}

	@Override
	public String getTimeZone() {
		GclWrapper wrapper = TMUtil.getInstance().getGCLClient();
		// The GCL client is obtained on every call, but the store is queried only while no time
		// zone is cached; a null result leaves the cache empty, so the next call queries again.
		if (timeZone == null) {
			try {
				timeZone = wrapper
						.GetBindingValueString("/nr/ps/config/timezone");
			} catch (Exception e) {
				// Any failure is printed to standard error and replaced by an
				// IllegalArgumentException that carries no cause.
				e.printStackTrace();
				IllegalArgumentException ex = new IllegalArgumentException("Timezone fetch failed from PS: ");
				throw ex;
			}
			logger.info("timezone from PS : " + timeZone);

		}
		return timeZone;
	}
	
}
