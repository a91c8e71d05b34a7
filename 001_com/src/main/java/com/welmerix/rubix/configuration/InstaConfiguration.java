/*
 * Builds the runtime cube configuration from cube definition XML, using a singleton created when
 * the class loads. loadConfig reads every bin name from the shared CubeXMLManager and makes four
 * passes over them. The filter, granularity and time-granularity passes register their entries
 * first, and the matrix pass then looks filters and granularities up by name to register each cube
 * with its measures. Entries that point to unknown dimensions, granularities, measures or filters
 * are logged and skipped rather than failing the load.
 */
package com.welmerix.rubix.configuration;

import com.google.common.base.Preconditions;
import com.welmerix.CubeXMLManager.CubeXMLManager;
import com.welmerix.definition.cube.BinType;
import com.welmerix.definition.cube.Cube;
import com.welmerix.definition.cube.Field;
import com.welmerix.definition.cube.FilterExpression;
import com.welmerix.definition.cube.ReferenceDimensionSet;
import com.welmerix.definition.cube.ReferenceField;
import com.welmerix.definition.cube.ReferenceFilter;
import com.welmerix.definition.cube.ReferenceMeasure;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.Resolver;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstaConfiguration extends AbstractConfiguration {
	
	private static Logger logger = LoggerFactory.getLogger(InstaConfiguration.class);
	private static InstaConfiguration instance;
	private static CubeXMLManager cubeXmlManager;
	
	static {
		
		// Any failure here, including loading the cube definitions, is rethrown as
		// IllegalArgumentException naming the resolver, so the class fails to initialize. The
		// resolver class needs an accessible no-argument constructor for newInstance.
		try {
			cubeXmlManager = CubeXMLManager.getInstance(RubixProperties.InstaCubeDefinitionPath.getValue());
			instance = new InstaConfiguration((Resolver)Class.forName(RubixProperties.RESOLVER.getValue()).newInstance());
		} catch (Throwable e) {
			throw new IllegalArgumentException("Incorrect Resolver " + RubixProperties.RESOLVER.getValue(), e);
		}
	}
	
	private InstaConfiguration(Resolver r){
		super(r);
		
	}
	
	public static InstaConfiguration getInstance() {
		Preconditions.checkNotNull(instance, "InstaConfig wiring Error");
		return instance;
	}
	
	@Override
	public void loadConfig() {

		// Order matters: loadMatrix resolves filters and granularities by name and skips any cube
		// whose filter or granularity was not registered by these earlier passes.
		try {
			loadFilters();
			loadGranularity();
			loadTimeGranularity();
			loadMatrix();
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Config file not found", e);
		} catch (JAXBException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} catch (Throwable e) {
			logger.error("Got exception loading insta config", e);
			throw new IllegalStateException("Error loading insta config", e);
		}
		
	}
	
	private void loadTimeGranularity() throws FileNotFoundException, JAXBException {
		
		List<String> binNames = getBins();
		for(String binName : binNames) {
			
			com.welmerix.definition.cube.Bin bin = cubeXmlManager.getBin(binName);
			int binInterval = bin.getBinInterval();
			// A bin whose interval has no matching time granularity is logged and not registered
			// as a Bin, but its cubes are still handled by the other passes.
			TimeGranularity timeGranularity = TimeGranularity.getTimeGranularity(binInterval);
			if(timeGranularity == null) {
				logger.error("No time granularity corresponding to bin interval: " + binInterval);
				continue;
			}
			timeGranularity.setName(binName);
			Bin.addBin(new Bin(binName, timeGranularity));
		}
	}

	private void loadFilters() throws FileNotFoundException, JAXBException {
		
		List<String> binNames = getBins();
				
		for(String binName :binNames) {
			
			com.welmerix.definition.cube.Bin bin = cubeXmlManager.getBin(binName);
			List<Cube> cubes = bin.getCubes();
			
			for(Cube matrix:cubes) {
				// The cast assumes every cube's filter is a ReferenceFilter; anything else throws
				// ClassCastException, which loadConfig wraps. A filter is added once per cube that
				// uses it, so a name shared by several cubes is added repeatedly.
				ReferenceFilter instaFilter = (ReferenceFilter)matrix.getFilter().getFilter();
				String filterName = instaFilter.getFilterName();
				List<FilterExpression> filterExpressions = instaFilter.getExpression();				
				
				Map<IDimension, Integer> fieldValues = new HashMap<IDimension, Integer>();
				
				for(FilterExpression expression : filterExpressions) {
					
					String filterFieldName = ((ReferenceField)expression.getField().getField()).getFieldName();
					String fieldValue = expression.getValue();
										
					// An unknown field is dropped but the filter is still registered with the
					// remaining fields. For example, expressions region=3 and foo=7, with no foo
					// dimension, give a filter mapping region to 3.
					IDimension dimension = getDimension(filterFieldName);
					if(dimension == null) {
						logger.error("No dimension corresponding to " + filterFieldName + " in filter " + filterName);
						continue;
					}
					
					// Values must be decimal integers or parseInt throws NumberFormatException; a
					// repeated field keeps its last value in the map.
					Integer fieldId = Integer.parseInt(fieldValue);
					fieldValues.put(dimension, fieldId);
					
				}
				Filter.add(new Filter(filterName, fieldValues));				
			}
		}
	}

	private void loadGranularity() throws FileNotFoundException, JAXBException {
		
		List<String> binNames = getBins();
		
		for(String binName :binNames) {
			com.welmerix.definition.cube.Bin bin = cubeXmlManager.getBin(binName);
			List<Cube> cubes = bin.getCubes();
			matrixLoop:
			for(Cube matrix:cubes) {
							
				ReferenceDimensionSet cubeRefDimSet = (ReferenceDimensionSet) ((Cube) matrix).getDimensionSet().getDimensionSet();
				String granName = cubeRefDimSet.getDimensionSetName();
				List<Field> fieldList = cubeRefDimSet.getField();
				// Dimensions keep the order of the fields in the dimension set.
				List<IDimension> dims = new ArrayList<IDimension>();
				for(Field field : fieldList) {
					
					String fieldName = ((ReferenceField)field.getField()).getFieldName();
					IDimension dim = getDimension(fieldName);
					if(dim == null) {
						logger.error("No dimension corresponding to " + fieldName + " for granularity  "+granName);
						// a granularity with an unknown dimension is not registered
						continue matrixLoop;
					}
					dims.add(dim);
				}
				Granularity.add(new Granularity(granName, dims));	
			}
		}	
	}

	private void loadMatrix() throws FileNotFoundException, JAXBException {
		
		List<String> binNames = getBins();
		
		for(String binName :binNames) {
						
			com.welmerix.definition.cube.Bin psBin = cubeXmlManager.getBin(binName);
			// A bin with no type is treated as SE; the default is written onto the parsed bin
			// object.
			if(psBin.getBinType() == null) {
				psBin.setBinType(BinType.SE);
			}
			psBin.getBinInterval();
			List<Cube> cubes = psBin.getCubes();
			for(Cube matrix :cubes) {
				
				ReferenceDimensionSet cubeRefDimSet = (ReferenceDimensionSet) ((Cube) matrix).getDimensionSet().getDimensionSet();
				String granName = cubeRefDimSet.getDimensionSetName();
				Granularity granularity = Granularity.getInstance(granName);
				if(granularity == null){
					logger.error("No granularity corresponding to " + granName + " for matrix  "+matrix.getName());
					continue;
				}
				
				String measureName = ((ReferenceMeasure)matrix.getMeasure().getMeasure()).getMeasureName();
				// One measure name may resolve to several measures, and each gets its own Bin.add
				// under the same matrix name, so three measures yield three entries.
				Collection<IMeasure> measures = getMeasure(measureName);
				if(measures == null || measures.isEmpty()){
					logger.error("No Measure corresponding to " + measureName + " for matrix  "+matrix.getName());
					continue;
				}
				
				ReferenceFilter instaFilter = (ReferenceFilter)matrix.getFilter().getFilter();
				String filterName = instaFilter.getFilterName();
				Filter filter = Filter.getInstance(filterName); 
				if(filter == null) {
					logger.error("No filter corresponding to " + filterName + " for matrix  "+matrix.getName());
					continue;
				}

				for(IMeasure measure:measures) {
					Bin.add(matrix.getName(), granularity, measure, filter, binName);
				}
			}
		}
		
	}
	
	@Override
	public String[] getSEClasses() {		
		// Copies bin names in the order getBinNames returns them; with no bins the result is a
		// zero-length array.
		LinkedList<String> nameList = new LinkedList<String>();
		List<String> binNames = getBins();		
		for (String binName: binNames)
			nameList.add(binName);
		String[] retArr = new String[0];
		retArr = nameList.toArray(retArr);
		return 	retArr;
	}

	@Override
	public String getTimeZone() {
		
		return RubixProperties.TimeZone.getValue();
	}

	private List<String> getBins() {
		return cubeXmlManager.getBinNames();
	}
	
	@Override
	public long getBinInterval(String binClass) {
		List<String> binNames = getBins();

		// Exact, case-sensitive match on the bin name; the int interval is widened to long.
		for(String binName :binNames) {
			if(binName.equals(binClass)) {
				com.welmerix.definition.cube.Bin bin = cubeXmlManager.getBin(binName);
				return (long)bin.getBinInterval();
			}
		}
		// Unknown bin names fall back to the granularity of the TimeGranularity bean from getBean.
		return getBean(TimeGranularity.class).getGranularity();
	}
}
