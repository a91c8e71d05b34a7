/*
 * JAXB fills fieldName from the same-named XML attribute through field access; the class has only
 * a getter and no setter.
 */
package com.welmerix.definition.cube;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A field named by reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferenceField {

	@XmlAttribute
	private String fieldName;

	public String getFieldName() {
		return fieldName;
	}
}
