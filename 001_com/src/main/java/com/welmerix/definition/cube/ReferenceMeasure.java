/*
 * JAXB fills measureName from the same-named XML attribute through field access; the class has
 * only a getter and no setter.
 */
package com.welmerix.definition.cube;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A measure named by reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferenceMeasure {

	@XmlAttribute
	private String measureName;

	public String getMeasureName() {
		return measureName;
	}
}
