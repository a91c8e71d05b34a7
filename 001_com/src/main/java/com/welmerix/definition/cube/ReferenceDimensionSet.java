/*
 * Binds a named dimension set and its ordered fields from XML, through field access.
 */
package com.welmerix.definition.cube;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A named dimension set and its fields, in order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferenceDimensionSet {

	@XmlAttribute
	private String dimensionSetName;

	/**
	 * Each repeated field element is appended in document order; despite its singular name,
	 * getField returns the whole list.
	 */
	@XmlElement(name = "field")
	private List<Field> field = new ArrayList<Field>();

	public String getDimensionSetName() {
		return dimensionSetName;
	}

	public List<Field> getField() {
		return field;
	}
}
