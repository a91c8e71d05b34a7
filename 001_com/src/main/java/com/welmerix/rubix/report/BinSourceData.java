package com.welmerix.rubix.report;

import com.welmerix.rubix.cache.Interval;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One bin source of a bin class and the interval of bins Insta holds for it.
 */
@XmlRootElement
public class BinSourceData {

	private String name;
	private Interval interval;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Interval getInterval() {
		return interval;
	}

	public void setInterval(Interval interval) {
		this.interval = interval;
	}
}
