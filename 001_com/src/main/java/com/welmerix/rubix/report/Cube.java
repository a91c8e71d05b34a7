package com.welmerix.rubix.report;

import com.welmerix.rubix.query.remote.flex.FilterData;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A cube as the REST cube list shows it: its name, the external names of its measures and derived
 * measures, its generic dimensions, its filter groups and its granularity in seconds.
 */
@XmlRootElement
public class Cube {

	private String name;
	private List<String> measures;
	private List<String> derivedMeasures;
	private List<String> dimensions;
	private List<FilterData> filterData;
	private long granularity;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getMeasures() {
		return measures;
	}

	public void setMeasures(List<String> measures) {
		this.measures = measures;
	}

	public List<String> getDerivedMeasures() {
		return derivedMeasures;
	}

	public void setDerivedMeasures(List<String> derivedMeasures) {
		this.derivedMeasures = derivedMeasures;
	}

	public List<String> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<String> dimensions) {
		this.dimensions = dimensions;
	}

	public List<FilterData> getFilterData() {
		return filterData;
	}

	public void setFilterData(List<FilterData> filterData) {
		this.filterData = filterData;
	}

	public long getGranularity() {
		return granularity;
	}

	public void setGranularity(long granularity) {
		this.granularity = granularity;
	}
}
