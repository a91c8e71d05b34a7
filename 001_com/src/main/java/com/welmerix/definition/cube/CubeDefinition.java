/*
 * Root element of a cube-definition file, which JAXB unmarshals into a list of bins.
 */
package com.welmerix.definition.cube;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of a cube-definition file: its bins.
 */
@XmlRootElement(name = "cubeDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public class CubeDefinition {

	/**
	 * Repeated bin elements fill this list in document order, and CubeXMLManager keeps that order.
	 */
	@XmlElement(name = "bin")
	private List<Bin> bins = new ArrayList<Bin>();

	public List<Bin> getBins() {
		return bins;
	}
}
