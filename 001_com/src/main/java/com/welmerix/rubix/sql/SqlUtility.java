/*
 * Builds the cube list reported to callers: the cubes from AggregateRG, followed by two
 * availability cubes. Both availability cubes describe the layout HSqlUtility writes. Their
 * dimensions are binClass, binSource, granularity, startTime and endTime, in that order. Their
 * measure, derived measure and filter lists are empty, and their granularity is 0.
 */
package com.welmerix.rubix.sql;

import com.welmerix.rubix.report.Cube;
import com.welmerix.rubix.report.servlet.AggregateRG;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SqlUtility {

	public static Serializable getCubes() {
		List<Cube> cubes = new ArrayList<Cube>();
		cubes.addAll(new AggregateRG().getCubeList());

		Cube cube = new Cube();
		cube.setName("insta_data_availability");
		ArrayList<String> dimensions = new ArrayList<String>();
		dimensions.add(ISqlConstants.BIN_CLASS);
		dimensions.add(ISqlConstants.BIN_SOURCE);
		dimensions.add(ISqlConstants.GRANULARITY);
		dimensions.add(ISqlConstants.START_TIME);
		dimensions.add(ISqlConstants.END_TIME);
		cube.setDimensions(dimensions);
		cube.setMeasures(new ArrayList<>());
		cube.setDerivedMeasures(new ArrayList<>());
		cube.setGranularity(0L);
		cube.setFilterData(new ArrayList<>());
		cubes.add(cube);
		
		// A new Cube and a new dimension list are built, so the two availability entries share no
		// list objects.
		cube = new Cube();
		cube.setName("rubix_data_availability");
		dimensions = new ArrayList<String>();
		dimensions.add(ISqlConstants.BIN_CLASS);
		dimensions.add(ISqlConstants.BIN_SOURCE);
		dimensions.add(ISqlConstants.GRANULARITY);
		dimensions.add(ISqlConstants.START_TIME);
		dimensions.add(ISqlConstants.END_TIME);
		cube.setDimensions(dimensions);
		cube.setMeasures(new ArrayList<>());
		cube.setDerivedMeasures(new ArrayList<>());
		cube.setGranularity(0L);
		cube.setFilterData(new ArrayList<>());
		cubes.add(cube);

		// The cast succeeds because ArrayList implements Serializable.
		Serializable tmp = (Serializable) cubes;
		return tmp;
	}

}
