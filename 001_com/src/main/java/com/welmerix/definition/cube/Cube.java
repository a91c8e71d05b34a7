package com.welmerix.definition.cube;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A cube (matrix) of a bin: one measure over a dimension set, under a filter. Each part is a
 * choice whose element is read through the holder's getter (a reference by name here).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Cube {

	@XmlAttribute
	private String name;

	@XmlElement
	private FilterChoice filter;

	@XmlElement
	private DimensionSetChoice dimensionSet;

	@XmlElement
	private MeasureChoice measure;

	public String getName() {
		return name;
	}

	public FilterChoice getFilter() {
		return filter;
	}

	public DimensionSetChoice getDimensionSet() {
		return dimensionSet;
	}

	public MeasureChoice getMeasure() {
		return measure;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class FilterChoice {
		@XmlElement(name = "referenceFilter", type = ReferenceFilter.class)
		private Object filter;

		public Object getFilter() {
			return filter;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DimensionSetChoice {
		@XmlElement(name = "referenceDimensionSet", type = ReferenceDimensionSet.class)
		private Object dimensionSet;

		public Object getDimensionSet() {
			return dimensionSet;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class MeasureChoice {
		@XmlElement(name = "referenceMeasure", type = ReferenceMeasure.class)
		private Object measure;

		public Object getMeasure() {
			return measure;
		}
	}
}
