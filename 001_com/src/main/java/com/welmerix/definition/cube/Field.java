package com.welmerix.definition.cube;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A field of a dimension set or a filter expression: a choice read through getField (a
 * reference by name here).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

	@XmlElement(name = "referenceField", type = ReferenceField.class)
	private Object field;

	public Object getField() {
		return field;
	}
}
