package com.welmerix.definition.cube;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One expression of a filter: a field and the value it must have.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FilterExpression {

	@XmlElement
	private Field field;

	@XmlAttribute
	private String value;

	public Field getField() {
		return field;
	}

	public String getValue() {
		return value;
	}
}
