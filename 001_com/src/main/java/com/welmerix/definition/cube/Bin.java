package com.welmerix.definition.cube;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A bin class of the cube definition: its interval in seconds, its type and the cubes (matrices)
 * persisted in it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Bin {

	@XmlAttribute
	private String name;

	@XmlAttribute
	private int binInterval;

	@XmlAttribute
	private BinType binType;

	@XmlElement(name = "cube")
	private List<Cube> cubes = new ArrayList<Cube>();

	public String getName() {
		return name;
	}

	public int getBinInterval() {
		return binInterval;
	}

	public BinType getBinType() {
		return binType;
	}

	public void setBinType(BinType binType) {
		this.binType = binType;
	}

	public List<Cube> getCubes() {
		return cubes;
	}
}
