/*
 * JAXB binds the filterName attribute and each repeated expression child element, through field
 * access, into this class. Only getters exist, so unmarshalling is the only way the values get
 * set.
 */
package com.welmerix.definition.cube;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A named filter: field = value expressions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferenceFilter {

	@XmlAttribute
	private String filterName;

	@XmlElement(name = "expression")
	private List<FilterExpression> expression = new ArrayList<FilterExpression>();

	public String getFilterName() {
		return filterName;
	}

	/**
	 * Returns the list itself, not a copy. It starts as an empty list, so a filter without
	 * expression elements gives an empty list.
	 */
	public List<FilterExpression> getExpression() {
		return expression;
	}
}
