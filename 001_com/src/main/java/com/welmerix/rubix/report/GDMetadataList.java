/*
 * Builds a map from dimension name to metadata that holds only cached generic dimensions, each
 * optionally linked to a non-cached dimension that maps onto the same IDimension.
 * getMetadataWrapperList sorts the input into a cached list and a non-cached map keyed by mapping
 * dimension. It then sets each matching non-cached entry as the child of its cached entry. Last,
 * populateMap replaces this instance's map and the method returns this.
 */
package com.welmerix.rubix.report;

import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.query.IGenericDimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/*
 * this class is mainly responsible for making map of allDimensionMap.
 * Map contains each GenericDimension with its name and its information (GDMetaDataWrapper). 
 * 
 */

@XmlRootElement
public class GDMetadataList {

	/**
	 * Starts as the immutable empty map, so getMap returns an empty result until populateMap runs.
	 */
	private Map<String, GDMetadataWrapper> map = Collections.emptyMap();
	
	@XmlRootElement
	public class GDMetadataWrapper {
		
		private String name;
		private GDMetadataWrapper child;
		private GDMetadataWrapper parent;
		private IDimension iDimension;
		
		public GDMetadataWrapper(){
			//do nothing
		}
		
		public GDMetadataWrapper(String name, IDimension iDimension) {
			this.name= name;
			this.iDimension = iDimension;
		}
		
		public String getName(){
			return name;
		}
		
		public void setName(String name){
			this.name = name;
		}
		
		public GDMetadataWrapper getChild() {
			return child;
		}

		public void setChild(GDMetadataWrapper nonCachedData) {
			child = nonCachedData;
		}

		public IDimension getiDimension() {
			return iDimension;
		}

		public void setiDimension(IDimension iDimension) {
			this.iDimension = iDimension;
		}
	}
	
	@XmlElement
	public Map<String, GDMetadataWrapper> getMap() {
		return map;
	}
	
	@Transient
	public GDMetadataList getMetadataWrapperList(Map<String, IGenericDimension> allDimensionMap){
		
		if(allDimensionMap == null || allDimensionMap.isEmpty()){
			// Empty or null input gives a fresh empty instance and leaves this instance's map
			// untouched.
			return new GDMetadataList();
		}
		
		List<GDMetadataWrapper> cachedDimensionMetadata = new ArrayList<GDMetadataWrapper> ();
		Map<IDimension, GDMetadataWrapper> nonCachedDimensionMetadata = new HashMap<IDimension, GDMetadataWrapper>();
		Set<String> gdNameSet = allDimensionMap.keySet();
		for(String gDimensionName : gdNameSet){
			IGenericDimension gDimension = allDimensionMap.get(gDimensionName);
			if(gDimension.isCachedDimension()){
				//if cached then use Dimension name
				GDMetadataWrapper metadata = new GDMetadataWrapper(gDimension.getName(), gDimension.getIDimension());
				cachedDimensionMetadata.add(metadata);
				
			}else{
				//if non-cache then use gdName,cubeMappingName
				GDMetadataWrapper metadata = new GDMetadataWrapper(gDimension.getName(), gDimension.getMappingDimension());
				// If two non-cached dimensions share one mapping dimension, the later one in
				// key-set order replaces the earlier.
				nonCachedDimensionMetadata.put(metadata.getiDimension(),metadata);
			}
		}
		
		//loop through cached dimension list to check its children
		for(GDMetadataWrapper cachedData : cachedDimensionMetadata){
			// Example: cached "Region" on dimension D and non-cached "RegionAlt" mapped to D give
			// Region the child RegionAlt; the match uses IDimension equality.
			if(nonCachedDimensionMetadata.containsKey(cachedData.getiDimension())){
				GDMetadataWrapper nonCachedData = nonCachedDimensionMetadata.get(cachedData.getiDimension());
				cachedData.setChild(nonCachedData);
			}
		}
		
		populateMap(cachedDimensionMetadata);
		return this;
		
	}
	
	private void populateMap(List<GDMetadataWrapper> metadataList) {
		
		map = new HashMap<String, GDMetadataWrapper>();
		for(GDMetadataWrapper wrapper : metadataList){
			// Cached dimensions with equal names overwrite each other, so the last one wins.
			map.put(wrapper.getName(), wrapper);
		}
		
	}
}
