package com.welmerix.rubix.workflow;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Chooses which cubes can answer a request. The getCubes overloads return alternatives as a
 * collection of collections: each inner collection is one complete set of cubes.
 */
public interface ICubeManager {
    /**
     * Returns all cubes known to this manager, whatever the request.
     */
    public Collection<ICube> getCubes();

    /*
    * Given IRequest props and measures, return a cube containing the measures.
    */
    
    @Deprecated
    public ICube getCube(IRequest props, Collection<IMeasure> measures);

    /*
   * Returns the alternative cube combinations that can serve the requested measures,
   * hence a collection of collections.
   * 
   * CalculatedMeasure will also send in list of measures
   */
    public Collection<Collection<ICube>> getCubes(IRequest props, Collection<IMeasure> measures);

    /*
 * Returns the alternative cube combinations that can serve the requested measures,
 * hence a collection of collections.
 * 
 * CalculatedMeasure will also send in list of measures
 * 
 * arguments other than measures will be helpful when they are use to select proper cube
 */
    public Collection<Collection<ICube>> getCubes(Collection<IDimension> requestedDimSet,Collection<IMeasure> requestedMeasures,Set<IDimension> rowDimensionList,Set<IDimension> colDimensionList, RequestDataType requestDataType,TimeGranularity timeGran,LinkedHashSet<IDimension> allDimInQueryAsPerOrderInRequest,Collection<Map<IDimension, Integer>> mapList,long startTime ,long endTime);
    /*
         * Given IRequest props, return the candidate cube selections.
         */
    public Collection<Collection<CubeSelection>> getCubes(IRequest props);
}
